/*
 * Exposes the configured IServiceStarter as an ARMI service and reports each result through the
 * caller's callback instead of a return value. Each request runs the starter inside the
 * ServiceMethodExecutor with the caller's ticket. A UserException becomes an onError call carrying
 * its error code and message, and a ConnectionException while calling back is only logged. As a
 * SmartLifecycle bean it starts automatically: start installs its event logger and registers it
 * under SERVICE_NAME, stop unregisters it, and isRunning reflects whichever of the two ran last.
 */
package com.ixvovex.pro.servicestarter;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.service.ExternalServiceRequest;
import com.ixvovex.pro.armi.service.ILaunchContainerCallback;
import com.ixvovex.pro.armi.service.IObtainServiceUriCallback;
import com.ixvovex.pro.armi.service.LaunchContainerSpec;
import com.ixvovex.pro.armi.service.ServiceStarterServiceSkeleton;
import com.ixvovex.pro.armi.service.Timeouts;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component("armi2ProServiceStarter")
public class Armi2ProServiceStarter
        extends ServiceStarterServiceSkeleton
        implements SmartLifecycle {
    /**
     * Used both for the event logger and for registering and unregistering with the server, so
     * start and stop must pass the same value.
     */
    private static final String SERVICE_NAME = "PROServiceStarterService";
    private static final Logger logger = LoggerFactory.getLogger(Armi2ProServiceStarter.class);

    private boolean isRunning;

    @Inject
    private IPROServer proServer;

    @Inject
    private IServiceStarter serviceStarter;

    @Inject
    private ServiceMethodExecutor executor;

    @Inject
    ILogEventAppender auditLogger;

    @Override
    public void obtainServiceUri(PROTicket ticket, ExternalServiceRequest externalServiceRequest,
                                 IObtainServiceUriCallback obtainServiceUriCallback) {
        // Set only after the starter returns, so the error log says successfull when the
        // ConnectionException came from onSuccess and unsuccessfull when it came from the starter
        // call or from onError.
        boolean bSuccess = false;
        try {
            try {
                String uri = executor.execute(ticket, () -> serviceStarter.obtainServiceUri(externalServiceRequest));
                bSuccess = true;
                obtainServiceUriCallback.onSuccess(externalServiceRequest, uri);
            } catch (UserException e) {
                obtainServiceUriCallback.onError(externalServiceRequest, e.getErrorCode(), e.getMessage());
            }
        } catch (ConnectionException ex) {
            logger.error("could not notify of {} starting of external service {}", bSuccess ? "successfull" : "unsuccessfull", externalServiceRequest.serviceName);
        }

    }

    @Override
    public void launchContainer(PROTicket ticket, LaunchContainerSpec spec, String storedApp, Timeouts timeouts, String performanceProfile,
                                ILaunchContainerCallback callback) throws ConnectionException {
        boolean bSuccess = false;
        try {
            try {
                String uri = executor.execute(ticket,
                        () -> { return serviceStarter.launchContainer(ticket, spec, storedApp, timeouts, performanceProfile); });
                bSuccess = true;
                callback.onSuccess(spec.serviceId, uri);
            } catch (UserException e) {
                callback.onError(spec.serviceId, e.getErrorCode(), e.getMessage());
            }
        } catch (ConnectionException ex) {
            logger.error("could not notify of {} starting of external service {}", bSuccess ? "successfull" : "unsuccessfull", spec.serviceId);
        }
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
        return 2;
    }
}
