/*
 * Reads an account's capabilities out of one int: each flag method tests a single bit with its
 * mask, and the batch multiplier is an 8-bit field above the flags.
 */
package com.ixvovex.pro.data.entities;

/**
 * Decodes the capabilities bitmask of an account (ClientAccount.capabilities). Bits 0-3 are flags;
 * bits 8-15 hold the session usage query batch multiplier, where 0 means 1.
 */
public class AccountCapabilities {

    public static final int AGGREGATE_METRICS = 1;
    public static final int SC_NAVIGATOR_ADMIN = 1 << 1;
    public static final int UPGRADE_TO_LATEST_IXVOVEX_HOTFIX = 1 << 2;
    public static final int SAML_SCHEMA_SUPPORT = 1 << 3;
    /**
     * The multiplier field sits in bits 8-15; for example 0x0305 has AGGREGATE_METRICS and
     * UPGRADE_TO_LATEST_IXVOVEX_HOTFIX set (bits 0 and 2) and multiplier 3.
     */
    private static final int BATCH_MULTIPLIER_SHIFT = 8;
    private static final int BATCH_MULTIPLIER_MASK = 0xFF;

    private final int bitmask;

    /**
     * No capabilities.
     */
    public AccountCapabilities() {
        this(0);
    }

    public AccountCapabilities(int bitmask) {
        this.bitmask = bitmask;
    }

    public boolean canAggregateMetrics() {
        return (bitmask & AGGREGATE_METRICS) != 0;
    }

    public boolean isSCNavigatorAdminAccount() {
        return (bitmask & SC_NAVIGATOR_ADMIN) != 0;
    }

    public boolean upgradeToLatestIxvovexHotfix() {
        return (bitmask & UPGRADE_TO_LATEST_IXVOVEX_HOTFIX) != 0;
    }

    public boolean samlSchemaSupportEnabled() {
        return (bitmask & SAML_SCHEMA_SUPPORT) != 0;
    }

    /**
     * At least 1.
     */
    public int getSessionUsageQueryBatchMultiplier() {
        // The mask keeps the field in 0..255 even for a negative bitmask, whose >> shift copies
        // the sign bit; a zero field, as in 0x0005, is raised to 1.
        return Math.max(1, (bitmask >> BATCH_MULTIPLIER_SHIFT) & BATCH_MULTIPLIER_MASK);
    }
}
