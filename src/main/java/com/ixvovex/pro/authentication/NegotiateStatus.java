/*
 * Result of a negotiation step. Each value carries a numeric id (CONTINUE 1, COMPLETE 2) that
 * getId exposes publicly.
 */
package com.ixvovex.pro.authentication;

public enum NegotiateStatus {

    CONTINUE(1),
    COMPLETE(2);

    private final int id;

    NegotiateStatus(int id) {
        this.id = id;
    }

    boolean isContinue() {
        return this == CONTINUE;
    }

    boolean isComplete() {
        return this == COMPLETE;
    }

    public int getId() {
        return id;
    }
}
