package com.ixvovex.pro.job.runner.entities;

/**
 * Asks a session to end normally.
 */
public class FinishSessionRequest extends SessionStateChangeRequest {
}
