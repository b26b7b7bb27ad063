/*
 * Restarts sessions of type SOLVER by passing the request on to the session manager. canHandle
 * tells a caller holding many SessionRestarter beans whether this one accepts a given session
 * type.
 */
package com.ixvovex.pro.session;

import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.job.runner.SessionRestarter;
import com.ixvovex.pro.job.runner.entities.RestartSessionRequest;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * The restarter of solver sessions, which the session manager started.
 */
@Component
public class SolverSessionRestarter implements SessionRestarter {

    @Inject
    private SessionManagerService sessionManagerService;

    @Override
    public void startSessionAgain(RestartSessionRequest request) throws Exception {
        sessionManagerService.startSessionAgain(request);
    }

    @Override
    public boolean canHandle(SessionType sessionType) {
        // Only SOLVER matches, so every other type, and null, gives false.
        return sessionType == SessionType.SOLVER;
    }
}
