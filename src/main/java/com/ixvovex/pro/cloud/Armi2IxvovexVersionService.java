/*
 * Exposes the four version operations as a registered remote service. Each skeleton method logs at
 * debug level and delegates to the injected IIxvovexVersionService. It does so through
 * executor.executeWithAPIKeySupport, always with the PublishIXVOVEX API key scope. The ticket goes
 * both to the executor and into the lambda that makes the real call. Spring's lifecycle drives
 * registration: start() attaches an audit event logger and registers this object with the server
 * under SERVICE_NAME, and stop() unregisters it. Phase 3 puts it with the version service it
 * calls.
 */
package com.ixvovex.pro.cloud;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.cloud.IxvovexVersion;
import com.ixvovex.pro.armi.cloud.IxvovexVersionServiceSkeleton;
import com.ixvovex.pro.common.IxvovexDefs;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component(value = "armi2AimmsVersionService")
@Profile("CLOUD")
public class Armi2IxvovexVersionService extends IxvovexVersionServiceSkeleton implements SmartLifecycle {
    /**
     * The same name is used to register, to unregister and to label audit events, so all three
     * must stay in agreement.
     */
    private static final String SERVICE_NAME = "IxvovexVersionService";

    /**
     * This flag is reported to Spring through isRunning(). It changes only in start() and stop().
     */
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
    private IIxvovexVersionService ixvovexVersionService;

    @Override
    public List<IxvovexVersion> GetIxvovexVersions(final PROTicket ticket) throws UserException {
        logger.debug("GetIxvovexVersions");
        // The ticket is checked for API key scope by the executor, and the same ticket is then
        // passed on to the delegate.
        return executor.executeWithAPIKeySupport(ticket, () -> ixvovexVersionService.GetIxvovexVersions(ticket), IxvovexDefs.APIKeyScope.PublishIXVOVEX);
    }

    @Override
    public IxvovexVersion GetIxvovexVersion(final PROTicket ticket, final String ixvovexVersionID) throws UserException {
        logger.debug("GetIxvovexVersion of {}", ixvovexVersionID);
        return executor.executeWithAPIKeySupport(ticket, () -> ixvovexVersionService.GetIxvovexVersion(ticket, ixvovexVersionID), IxvovexDefs.APIKeyScope.PublishIXVOVEX);
    }

    @Override
    public void ActivateIxvovexVersion(final PROTicket ticket, final String ixvovexVersionID) throws UserException {
        logger.debug("ActivateIxvovexVersion of {}", ixvovexVersionID);
        executor.executeWithAPIKeySupport(ticket, () -> {
            ixvovexVersionService.ActivateIxvovexVersion(ticket, ixvovexVersionID);
        }, IxvovexDefs.APIKeyScope.PublishIXVOVEX);
    }

    @Override
    public void DeactivateIxvovexVersion(final PROTicket ticket, final String ixvovexVersionID) throws UserException {
        logger.debug("DeactivateIxvovexVersion of {}", ixvovexVersionID);
        executor.executeWithAPIKeySupport(ticket, () -> {
            ixvovexVersionService.DeactivateIxvovexVersion(ticket, ixvovexVersionID);
        }, IxvovexDefs.APIKeyScope.PublishIXVOVEX);
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(final Runnable callback) {
        // Stopping happens synchronously, so the callback runs at once and Spring's shutdown does
        // not wait on this bean.
        stop();
        callback.run();
    }

    @Override
    public void start() {
        // The event logger is set before registration, so the service can be reached only once
        // auditing is in place.
        setLogger(new StandardEventLogger(SERVICE_NAME, this.auditLogger));
        proServer.registerArmiService(SERVICE_NAME, this);
        // The flag is set only after registration returns. If registerArmiService throws, the
        // service stays reported as not running.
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
        // This matches RUN_PHASE in IxvovexVersionService.
        return 3;
    }
}
