/*
 * Restarts a session under the execution context of the requesting client's account by running
 * each injected SessionRestarter that accepts the request's session type. Any failure is logged
 * and reported through the command gateway as an ERROR session state. The context is ended in
 * every case.
 */
package com.ixvovex.pro.job.runner;

import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.common.context.ExecutionContextService;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.job.runner.entities.RestartSessionRequest;

import jakarta.inject.Inject;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class SessionRestartHandler extends LifecycleBeanWithMessageSupport {

    @Inject
    private Collection<SessionRestarter> sessionRestarters;

    @Inject
    private ExecutionContextService executionContextService;

    @Inject
    private ISessionCommandGateway sessionCommandGateway;

    public void restartSession(RestartSessionRequest request) throws ServiceException {
        String sessionId = request.getSessionId();
        SessionType sessionType = request.getSessionType();
        try {
            // The context is started inside the try, so endContext in the finally also runs when
            // the account lookup or the start itself throws.
            ExecutionContextManager.startContext(executionContextService.getExecutionContextByAccount(request.getClientId()));
            // Every restarter that can handle the session type is run, not only the first one.
            boolean handled = false;
            for (SessionRestarter s : sessionRestarters) {
                if (s.canHandle(sessionType)) {
                    logger.info("Handling {}", request);
                    // If this restarter throws, the restarters that ran before it are not undone.
                    s.startSessionAgain(request);
                    handled = true;
                }
            }
            if(!handled) {
                logger.warn("{} was not handled", request);
            }
        } catch (Exception e) {
            // Any failure, including one from the first of several matching restarters, skips the
            // remaining restarters and sets the session to ERROR (the on-premise gateway ignores it).
            logger.error("Could not restart session " + sessionId, e);
            // The exception message is passed as it is, so it can be null for an exception built
            // without one.
            sessionCommandGateway.sendSetSessionStateRequest(sessionId, SessionState.ERROR.name(), e.getMessage());
        } finally {
            ExecutionContextManager.endContext();
        }
    }

    @Override
    public int getPhase() {
        return 0;
    }
}
