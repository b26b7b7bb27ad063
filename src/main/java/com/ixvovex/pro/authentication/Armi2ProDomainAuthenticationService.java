/*
 * Publishes domain ticket negotiation as a remote service, forwarding each call through the
 * ServiceMethodExecutor to IDomainAuthenticationService. Its lifecycle matches the other remote
 * services: start installs the audit event logger and registers under the fixed service name, and
 * stop unregisters.
 */
package com.ixvovex.pro.authentication;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.DomainNegotationData;
import com.ixvovex.pro.armi.authentication.PRODomainAuthenticationServiceSkeleton;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component("armi2ProDomainAuthenticationService")
public class Armi2ProDomainAuthenticationService extends PRODomainAuthenticationServiceSkeleton implements SmartLifecycle {
    private static final String SERVICE_NAME = "PRODomainAuthenticationService";
    private boolean isRunning;

    @Inject
    private IPROServer proServer;
    @Inject
    private IDomainAuthenticationService domainAuthenticationService;
    @Inject
    private ServiceMethodExecutor executor;
    @Inject
    private ILogEventAppender auditLogger;

    /**
     * The string is handed to the executor as the DNS name. The negotiation status is converted to
     * its integer id before returning, so callers get a number rather than the enum, and any
     * ticket produced is written into dnd.
     */
    public int NegotiateDomainTicket (String s, DomainNegotationData dnd) throws TimeOutException,UserException
    {
        return executor.execute (s, () -> domainAuthenticationService.NegotiateDomainTicket (dnd).getId ());
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(Runnable r) {
        stop();
        r.run();
    }

    @Override
    public void start() {
        this.setLogger(new StandardEventLogger(SERVICE_NAME, auditLogger));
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
        return 2;
    }
}
