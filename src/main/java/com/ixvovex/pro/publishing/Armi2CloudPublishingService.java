/*
 * Exposes CloudPublishingService over the ARMI skeleton when the CLOUD profile is active,
 * forwarding each remote call through ServiceMethodExecutor. Spring's SmartLifecycle drives
 * registration: start installs an audit-backed event logger and registers this object with the
 * server under SERVICE_NAME, and stop unregisters it. isRunning reflects whichever of these two
 * calls ran last.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.publishing.CloudPublishingServiceSkeleton;
import com.ixvovex.pro.common.IxvovexDefs;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("CLOUD")
public class Armi2CloudPublishingService extends CloudPublishingServiceSkeleton implements SmartLifecycle {
    /**
     * Serves as the registration key with proServer and as the event logger's name, so start and
     * stop must use the same value.
     */
    private static final String SERVICE_NAME = "CloudPublishingService";

    private boolean isRunning;

    @Inject
    private ServiceMethodExecutor executor;

    @Inject
    private IPROServer proServer;

    @InjectLogger
    private Logger logger;

    @Inject
    private ILogEventAppender auditLogger;
    @Inject
    private CloudPublishingService service;

    @Override
    public String[] GetCloudIxvovexVersions(PROTicket ticket) throws TimeOutException, UserException {
        // Each call runs through the executor with the PublishIXVOVEX API key scope, so tickets and
        // keys without that scope are refused before the service is reached.
        return executor.executeWithAPIKeySupport(ticket, () -> service.getCloudIxvovexVersions(), IxvovexDefs.APIKeyScope.PublishIXVOVEX);
    }

    @Override
    public String[] GetCloudClientArchitectures(PROTicket ticket) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket, () -> service.getCloudClientArchitectures(), IxvovexDefs.APIKeyScope.PublishIXVOVEX);
    }

    @Override
    public void PublishIxvovexVersion(PROTicket ticket, String ixvovexVersion, String clientArchitecture) throws TimeOutException, UserException {
        // Unlike the two query methods, this one also passes the caller's ticket on to the
        // service.
        executor.executeWithAPIKeySupport(ticket, () -> service.publishIxvovexVersion(ticket, ixvovexVersion, clientArchitecture), IxvovexDefs.APIKeyScope.PublishIXVOVEX);
    }

    @Override
    public boolean isAutoStartup() {
        // Returning true lets Spring call start on context refresh without an explicit trigger.
        return true;
    }

    @Override
    public void stop(Runnable r) {
        // Spring waits for this callback, and it runs only after unregistration has finished.
        stop();
        r.run();
    }

    @Override
    public void start() {
        // Wraps the injected auditLogger in a StandardEventLogger named after the service.
        setLogger(new StandardEventLogger(SERVICE_NAME, auditLogger));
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
        // Phase 3 matches IxvovexPublisher's phase, so both start in the same round and stop
        // together.
        return 3;
    }

}
