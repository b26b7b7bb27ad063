package com.ixvovex.pro.data.entities;

/**
 * Kind of session started through the session manager.
 */
public enum SessionType {
    SOLVER,
    REST,
    VERIFY,
    WEBUI,
    EXTERNAL_SERVICE,
    LEASE
}
