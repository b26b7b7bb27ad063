package com.ixvovex.pro.data.entities;

/**
 * State of a session as reported by the session manager. Callers compare ordinals ("this state or
 * a later one"), so the order is the lifecycle order with the failure states after FINISHED.
 */
public enum SessionState {
    UNKNOWN,
    QUEUED,
    PROCESSING,
    RUNNING,
    STOPPING,
    FINISHED,
    TERMINATED,
    TIMED_OUT,
    CRASHED,
    ERROR;

    public boolean isRunning() {
        return this == RUNNING;
    }

    /**
     * True for the end states, successful or not.
     */
    public boolean isFinished() {
        // With the current order this is the same as ordinal() >= FINISHED.ordinal(). A new end
        // state must be added here and placed after FINISHED.
        return this == FINISHED || this == TERMINATED || this == TIMED_OUT || this == CRASHED || this == ERROR;
    }

    public boolean isUnknown() {
        return this == UNKNOWN;
    }
}
