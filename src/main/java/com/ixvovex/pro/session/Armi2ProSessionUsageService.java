/*
 * Exposes session usage retrieval as an ARMI service. Retrieve takes a begin/end range and
 * ContinueRetrieve takes a continuation token; each passes the ticket and a lambda calling
 * ISessionsUsageService to ServiceMethodExecutor. The lifecycle matches the session manager
 * adapter, registering and unregistering under SERVICE_NAME at phase 3, except that start installs
 * no event logger.
 */
package com.ixvovex.pro.session;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.session.SessionUsageResult;
import com.ixvovex.pro.armi.session.SessionsUsageServiceSkeleton;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component("armi2ProSessionsUsageService")
public class Armi2ProSessionUsageService extends SessionsUsageServiceSkeleton implements SmartLifecycle {

    /**
     * Must be the same in start and stop so that unregistering removes this registration.
     */
    private static final String SERVICE_NAME = "PROSessionsUsageService";
    private boolean isRunning;

    @Inject
    private IPROServer proServer;
    @Inject
    private ISessionsUsageService sessionsUsageService;
    @Inject
    private ServiceMethodExecutor executor;

    @InjectLogger
    private Logger logger; // NOSONAR
    @Inject
    private ILogEventAppender auditLogger; // NOSONAR

    @Override
    public SessionUsageResult Retrieve(PROTicket ticket, long beginDate, long endDate) throws TimeOutException, UserException {
        // The range is forwarded as raw long values; no unit conversion happens here.
        return executor.execute(ticket, () -> sessionsUsageService.Retrieve(ticket, beginDate, endDate));
    }

    @Override
    public SessionUsageResult ContinueRetrieve(PROTicket ticket, String continuationToken) throws TimeOutException, UserException {
        return executor.execute(ticket, () -> sessionsUsageService.ContinueRetrieve(ticket, continuationToken));
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(Runnable r) {
        // The callback runs right after the synchronous stop, as Spring's shutdown waits for it.
        stop();
        r.run();
    }

    @Override
    public void start() {
        // Only registers with the server; unlike the session manager adapter, no event logger is
        // set first.
        proServer.registerArmiService(SERVICE_NAME, this);
        isRunning = true;
    }

    @Override
    public void stop() {
        proServer.unregisterArmiService(SERVICE_NAME, this);
        isRunning = false;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public int getPhase() {
        // Same phase as the session manager adapter, so both start and stop in the same round.
        return 3;
    }
}
