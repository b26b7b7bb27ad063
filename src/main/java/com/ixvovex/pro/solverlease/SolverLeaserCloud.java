/*
 * Implements solver leasing under the CLOUD profile by launching a dedicated lease session through
 * the session command gateway and watching its state changes. createSolverLease validates the
 * options and launches the session. It then blocks the calling thread, polling until the session
 * is RUNNING, reaches an end state, or the acquire timeout passes, and reports the outcome to the
 * event handler. Once the lease is acquired, a daemon thread carrying the caller's execution
 * context polls on from the same event index and maps the session's final state to a handler
 * callback. Release and the acquire-phase failure paths terminate the lease session by name, and
 * termination errors are only logged.
 */
package com.ixvovex.pro.solverlease;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.solvers.ISolverLeaseEventHandler;
import com.ixvovex.pro.armi.solvers.LeaseOptions;
import com.ixvovex.pro.common.context.ExecutionContext;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.job.runner.ISessionCommandGateway;

import jakarta.inject.Inject;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("CLOUD")
public class SolverLeaserCloud extends LifecycleBeanWithMessageSupport implements SolverLeaser
{
    /**
     * Acquire and expire timeouts are whole seconds and are accepted only in the range 1 to 60
     * inclusive; the same bounds are passed into the error messages.
     */
    private static final int ACQUIRE_TIMEOUT_MAX = 60;
    private static final int EXPIRE_TIMEOUT_MAX = 60;
    private static final int ACQUIRE_TIMEOUT_MIN = 1;
    private static final int EXPIRE_TIMEOUT_MIN = 1;
    private static final int DESCRIPTION_MAX = 255;
    /**
     * Upper bound on each single wait for a state change. The acquire loop waits less when fewer
     * milliseconds remain, while the background poller always waits the full 30 s.
     */
    private static final long POLL_INTERVAL_MS = 30_000L;

    @Inject
    private ISessionCommandGateway gateway;

    @Override
    public void createSolverLease(PROTicket ticket, String dataSessionId, LeaseOptions options, ISolverLeaseEventHandler eventHandler) throws UserException
    {
        logger.info("createSolverLease for webuiSessionId = {}", dataSessionId);

        // A validation failure is reported through onError and returns before anything is
        // launched, so nothing needs terminating.
        if(options.acquireTimeOut < ACQUIRE_TIMEOUT_MIN || options.acquireTimeOut > ACQUIRE_TIMEOUT_MAX)
        {
            notifyError(eventHandler, messageSource.getMessage(MessageSupport.Message.PROMSG_LEASE_SOLVER_WRONG_ACQUIRE_TIMEOUT, ACQUIRE_TIMEOUT_MIN, ACQUIRE_TIMEOUT_MAX));
            return;
        }

        if(options.expireTimeOut < EXPIRE_TIMEOUT_MIN || options.expireTimeOut > EXPIRE_TIMEOUT_MAX)
        {
            notifyError(eventHandler, messageSource.getMessage(MessageSupport.Message.PROMSG_LEASE_SOLVER_WRONG_EXPIRE_TIMEOUT, EXPIRE_TIMEOUT_MIN, EXPIRE_TIMEOUT_MAX));
            return;
        }

        if(options.description.length() > DESCRIPTION_MAX)
        {
            notifyError(eventHandler, messageSource.getMessage(MessageSupport.Message.PROMSG_LEASE_SOLVER_WRONG_DESCRIPTION_LENGTH, DESCRIPTION_MAX));
            return;
        }

        // Seconds become milliseconds through a long multiplier, so the product stays in long
        // arithmetic; for example, acquireTimeOut 45 gives 45000 ms.
        long acquireTimeoutMs = options.acquireTimeOut * 1_000L;
        long leaseDurationMs = options.expireTimeOut * 1_000L;
        String leaseSessionName;
        try
        {
            // The returned session name also serves as the lease id, which is handed to onAcquired
            // and later passed to release.
            leaseSessionName = gateway.launchLeaseSession(dataSessionId, acquireTimeoutMs, leaseDurationMs, options.description);
        }
        catch(ServiceException e)
        {
            // Launch failed; no lease session to clean up
            logger.error("Failed to launch lease session for webui {}", dataSessionId, e);
            notifyError(eventHandler, e.getMessage());
            return;
        }

        // The deadline is measured from after the launch call returns, so time spent launching
        // does not count against the acquire timeout.
        long deadline = System.currentTimeMillis() + acquireTimeoutMs;
        // Event index to resume from; each reply supplies the next index, which is carried forward
        // into the following poll and into the background poller.
        int fromIndex = 0;
        boolean acquired = false;

        while(System.currentTimeMillis() < deadline)
        {
            long remaining = deadline - System.currentTimeMillis();
            try
            {
                // Waits at most the smaller of the remaining time and the poll interval. For
                // example, a 45 s acquire timeout gives a wait of 30 s, then about 15 s.
                ISessionCommandGateway.LeaseStateChange change = gateway.awaitLeaseStateChange(leaseSessionName, fromIndex, Math.min(remaining, POLL_INTERVAL_MS));
                fromIndex = change.nextFromIndex();

                switch(change.state())
                {
                    case RUNNING ->
                    {
                        // This break only leaves the switch; the acquired check below is what
                        // leaves the loop.
                        acquired = true;
                        break;
                    }
                    // An end state reached before RUNNING means the lease cannot be granted, so
                    // the session is terminated and the change message is sent to onError.
                    case FINISHED, TERMINATED, TIMED_OUT, CRASHED, ERROR ->
                    {
                        logger.info("Session {} reached terminal state {} during acquire", leaseSessionName, change.state());
                        terminateSilently(leaseSessionName);
                        notifyError(eventHandler, change.message());
                        return;
                    }
                    // Any other state keeps the loop polling until the deadline.
                    default -> { }
                }

                if(acquired)
                    break;
            }
            catch(ServiceException e)
            {
                // A polling failure also abandons the lease, terminating the session before
                // reporting the error.
                logger.error("Error polling lease session {}", leaseSessionName, e);
                terminateSilently(leaseSessionName);
                notifyError(eventHandler, e.getMessage());
                return;
            }
        }

        // Reached when the deadline passes without RUNNING; the session is terminated before
        // onAcquireTimedOut is called.
        if(!acquired)
        {
            logger.info("Session {} has not started within {} seconds", leaseSessionName, options.acquireTimeOut);
            terminateSilently(leaseSessionName);
            try
            {
                logger.info("Calling eventHandler.onAcquireTimedOut for lease '{}'", leaseSessionName);
                eventHandler.onAcquireTimedOut();
            }
            catch(ConnectionException e)
            {
                logger.warn("Could not notify '{}': connection lost", leaseSessionName);
            }
            return;
        }

        // Session is RUNNING — lease acquired
        try
        {
            logger.info("Calling eventHandler.onAcquired for data-session '{}', lease '{}'", dataSessionId, leaseSessionName);
            // A caller that cannot be told of the lease never learns its id and so cannot release
            // it, which is why a ConnectionException here terminates the session.
            eventHandler.onAcquired(leaseSessionName);
        }
        catch(ConnectionException e)
        {
            logger.warn("Could not notify '{}' of acquired solver lease: connection lost, terminating", leaseSessionName);
            terminateSilently(leaseSessionName);
            return;
        }

        // Start a background daemon thread to poll for lease session completion events
        final int postAcquireFromIndex = fromIndex;
        // The caller's execution context is captured on this thread and installed in the poller,
        // which ends it in finally.
        ExecutionContext ctx = ExecutionContextManager.getContext();
        // The poller resumes from the index reached while acquiring, so it only sees later state
        // changes, and it polls with no overall time limit until a final state arrives.
        Thread poller = new Thread(() -> {
            ExecutionContextManager.startContext(ctx);
            try
            {
                int idx = postAcquireFromIndex;
                while(true)
                {
                    ISessionCommandGateway.LeaseStateChange change = gateway.awaitLeaseStateChange(leaseSessionName, idx, POLL_INTERVAL_MS);
                    idx = change.nextFromIndex();

                    // FINISHED ends polling with no callback; TERMINATED, TIMED_OUT, and CRASHED
                    // or ERROR map to onTerminated, onExpired and onError respectively, and each
                    // ends the thread.
                    switch(change.state())
                    {
                        case FINISHED -> {
                            // Finished normally; no callback
                            return;
                        }
                        case TERMINATED -> {
                            logger.info("Calling eventHandler.onTerminated for lease '{}'", leaseSessionName);
                            eventHandler.onTerminated();
                            return;
                        }
                        case TIMED_OUT -> {
                            logger.info("Calling eventHandler.onExpired for lease '{}'", leaseSessionName);
                            eventHandler.onExpired();
                            return;
                        }
                        case CRASHED, ERROR -> {
                            logger.info("Calling eventHandler.onError for lease '{}': {}", leaseSessionName, change.message());
                            eventHandler.onError(change.message());
                            return;
                        }
                        default -> { /* any other state: keep polling */ }
                    }
                }
            }
            catch(ConnectionException e)
            {
                logger.warn("Connection lost while notifying handler for lease {}", leaseSessionName);
            }
            catch(Exception e)
            {
                // Any other failure, including a gateway error, stops the polling after it is
                // logged, and no callback is sent.
                logger.error("Error in background event poll for lease {}", leaseSessionName, e);
            }
            finally
            {
                ExecutionContextManager.endContext();
            }
        }, "lease-" + leaseSessionName);
        // The thread is a daemon, so a poller blocked in a wait does not keep the JVM from
        // exiting.
        poller.setDaemon(true);
        // createSolverLease returns right after this, and later outcomes arrive only through the
        // handler.
        poller.start();
    }

    @Override
    public void releaseSolverLease(PROTicket ticket, String sessionLeaseId) throws UserException
    {
        // Release terminates the lease session named by the id; gateway failures are logged and
        // not thrown, despite the throws clause.
        terminateSilently(sessionLeaseId);
    }

    /**
     * Shared cleanup that requests termination and swallows ServiceException with a warning, so
     * callers can still go on to notify the handler.
     */
    private void terminateSilently(String sessionName)
    {
        try
        {
            gateway.sendSessionTerminateRequest(sessionName, true);
        }
        catch(ServiceException e)
        {
            logger.warn("Could not terminate session {}: {}", sessionName, e.getMessage());
        }
    }

    /**
     * Delivers onError and tolerates a lost connection, since the failure has no other place to
     * go.
     */
    private void notifyError(ISolverLeaseEventHandler eventHandler, String message)
    {
        try
        {
            logger.info("Calling eventHandler.onError: {}", message);
            eventHandler.onError(message);
        }
        catch(ConnectionException e)
        {
            logger.warn("Could not deliver onError to event handler: {}", e.getMessage());
        }
    }
}
