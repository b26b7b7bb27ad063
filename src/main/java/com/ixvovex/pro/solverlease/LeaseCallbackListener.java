/*
 * Reacts to callbacks about the session behind a solver lease. On timeout, termination, crash or
 * error, it releases the lease for that session through SolverLeaser, then tells the lease event
 * handler which of these outcomes happened. Other states are logged at debug level and otherwise
 * ignored. UserException and ConnectionException from either call are logged and not rethrown.
 */
package com.ixvovex.pro.solverlease;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.solvers.ISolverLeaseEventHandler;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.job.runner.SessionCallbackListener;
import com.ixvovex.pro.job.runner.entities.SessionCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LeaseCallbackListener implements SessionCallbackListener {

    private Logger logger = LoggerFactory.getLogger(LeaseCallbackListener.class);
    /**
     * The handler receives one notification per ending callback, and only after the release has
     * returned.
     */
    private final ISolverLeaseEventHandler handler;

    private final SolverLeaser solverLeaser;

    LeaseCallbackListener(ISolverLeaseEventHandler handler, SolverLeaser solverLeaser) {
        this.handler = handler;
        this.solverLeaser = solverLeaser;
    }

    @Override
    public void handle(SessionCallback sessionCallback) {
        logger.info("Got callback {}", sessionCallback);
        try {
            SessionState state = sessionCallback.getState();
            switch (state) {
                case TIMED_OUT:
                    // releaseSolverLease takes no end state and does not use the ticket, so null is
                    // passed for it.
                    solverLeaser.releaseSolverLease(null, sessionCallback.getSessionId());
                    // If the release throws, the handler is not notified for this callback.
                    handler.onExpired();
                    break;
                case TERMINATED:
                    solverLeaser.releaseSolverLease(null, sessionCallback.getSessionId());
                    handler.onTerminated();
                    break;
                // CRASHED falls through to ERROR, so both release the lease and pass the
                // callback's message to onError.
                case CRASHED:
                case ERROR:
                    solverLeaser.releaseSolverLease(null, sessionCallback.getSessionId());
                    handler.onError(sessionCallback.getMessage());
                    break;
                default:
                    logger.debug("Ignoring state {} for session {}", state, sessionCallback.getSessionId());
                    break;
            }
        } catch (UserException | ConnectionException e) {
            logger.error("Could not handle " + sessionCallback, e);
        }
    }
}
