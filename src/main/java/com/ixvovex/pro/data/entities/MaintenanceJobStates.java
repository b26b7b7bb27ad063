package com.ixvovex.pro.data.entities;

/**
 * Outcome of a maintenance job run.
 */
public enum MaintenanceJobStates {
    /**
     * A run that is recorded ends in exactly one of these two states.
     */
    FINISHED,
    ERROR
}
