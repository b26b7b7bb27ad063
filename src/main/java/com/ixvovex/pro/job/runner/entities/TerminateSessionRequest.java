package com.ixvovex.pro.job.runner.entities;

/**
 * Stops a session at once.
 */
public class TerminateSessionRequest extends SessionStateChangeRequest {
}
