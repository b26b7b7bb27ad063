package com.ixvovex.pro.job.runner;

import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.job.runner.entities.RestartSessionRequest;

/**
 * Implementations are all collected by SessionRestartHandler, which calls startSessionAgain on
 * every one whose canHandle returns true for the request's session type.
 */
public interface SessionRestarter {
    /**
     * Starts the session again based on the entities supplied.
     *
     * @param request the request describing the session to restart.
     * @throws Exception when the restarting fails
     */
    void startSessionAgain(RestartSessionRequest request) throws Exception;

    /**
     * Returns whether this restarter can handle the session type supplied.
     *
     * @param sessionType sessionType to query
     * @return true if the session type can be handled
     */
    boolean canHandle(SessionType sessionType);
}
