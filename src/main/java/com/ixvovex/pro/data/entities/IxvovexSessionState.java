package com.ixvovex.pro.data.entities;

/**
 * Status of a session request. Stored in session_requests.status (and compared in queries) by
 * ordinal, so the declaration order is part of the database contract: never reorder or insert.
 */
public enum IxvovexSessionState {
    /**
     * Ordinal 0. New states can only go after AS_DELETED, or stored statuses change meaning.
     */
    AS_QUEUED,
    AS_INITIALIZING,
    AS_READY,
    AS_RUNNING,
    AS_CLOSING,
    AS_FINISHED,
    AS_ERROR,
    AS_INTERRUPTED,
    AS_DELETED
}
