package com.ixvovex.pro.data.entities.configuration;

import com.ixvovex.pro.common.HostUtils;

public final class ConfigurationParameterUtils {

    private ConfigurationParameterUtils() {
    }

    /**
     * Name of the per-host node for this machine; the host name is lower-cased.
     */
    public static String withThisHostname(ConfigurationParameterNames name) {
        // toLowerCase uses the default locale. For example, host "Build01" with INTERNAL_URI gives
        // "internalUri_build01".
        return name.withSuffix(HostUtils.getThisHostName().toLowerCase());
    }
}
