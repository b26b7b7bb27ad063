/*
 * Exposes a storage lookup and a SAML request builder as an ARMI service. While the Spring context
 * runs, it is registered with the Pro server under a fixed service name. GetObjectVersionUri runs
 * through the executor without a ticket check, and GenerateRequestWithUri runs keyed by the
 * caller's DNS name; each returns what the wrapped service produces. start installs an audit event
 * logger and registers the service, and stop unregisters it.
 */
package com.ixvovex.pro.restServerHelper;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.resthelper.RestServerHelperServiceSkeleton;
import com.ixvovex.pro.authentication.saml.SamlAuthenticationService;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.ServiceMethodExecutor;
import com.ixvovex.pro.storage.IStorageService;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * Implementation for the ARMI service, implemented by Pro. Armi will use this
 * to communicate with Pro.
 */
@Component
public class Armi2RestServerHelper extends RestServerHelperServiceSkeleton implements SmartLifecycle {
    private static final String SERVICE_NAME = "RestServerHelperService";

    /**
     * Set by start and cleared by stop; Spring reads it through isRunning to decide whether stop
     * needs calling.
     */
    private boolean isRunning;

    @Inject
    private ServiceMethodExecutor executor;

    @InjectLogger
    private Logger logger;

    @Inject
    private IPROServer proServer;

    @Inject
    private ILogEventAppender auditLogger;

    @Inject
    private IStorageService storageService;

    @Inject
    private SamlAuthenticationService service;

    @Override
    public String[] GetObjectVersionUri(PROTicket ticket, String[] path) throws TimeOutException, UserException {
        // The ticket is still passed on to the storage service, but the executor does not validate
        // it.
        return executor.executeWithoutTicketCheck(ticket, () -> storageService.GetObjectVersionUri(ticket, path));
    }

    @Override
    public String GenerateRequestWithUri(String dnsName, String authEnv, String resolvedURI) throws TimeOutException, UserException {
        return executor.execute(dnsName, () -> service.generateRequestWithResponseUri(authEnv, resolvedURI));
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(Runnable r) {
        // Stops synchronously, then runs the callback so Spring knows shutdown has finished.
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
        // At phase 0, Spring starts this bean before beans in higher phases and stops it after
        // them.
        return 0;
    }
}
