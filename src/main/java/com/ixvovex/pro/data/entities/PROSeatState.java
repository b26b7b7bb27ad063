package com.ixvovex.pro.data.entities;

/**
 * State of a seat, stored by ordinal in seats.state; seats are listed by state descending, so
 * claimed seats come before reserved ones.
 */
public enum PROSeatState {
    /**
     * Stored by ordinal (RESERVED 0, CLAIMED 1). Add new states only at the end and keep CLAIMED
     * after RESERVED, or stored rows and the descending order change meaning.
     */
    RESERVED("Reserved"),
    CLAIMED("Claimed");

    private final String title;

    PROSeatState(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public boolean isReserved() {
        return this == RESERVED;
    }

    public boolean isClaimed() {
        return this == CLAIMED;
    }
}
