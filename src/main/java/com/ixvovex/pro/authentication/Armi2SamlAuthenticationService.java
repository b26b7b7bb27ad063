/*
 * Offers SAML single sign-on as a remote service: it builds an authentication request for an
 * environment, turns the identity provider's response into a PROTicket, and returns service
 * provider metadata. Each method hands the call to the ServiceMethodExecutor keyed by the caller's
 * DNS name, since none of them has a ticket yet. Start registers the service with the server under
 * a fixed name, and stop unregisters it.
 */
package com.ixvovex.pro.authentication;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.SamlAuthenticationServiceSkeleton;
import com.ixvovex.pro.authentication.saml.SamlAuthenticationService;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component
public class Armi2SamlAuthenticationService extends SamlAuthenticationServiceSkeleton implements SmartLifecycle {
    private static final String SERVICE_NAME = "PROSamlAuthenticationService";
    private boolean isRunning;

    @Inject
    private IPROServer proServer;
    @Inject
    private ServiceMethodExecutor executor;
    @Inject
    private ILogEventAppender auditLogger;
    @Inject
    private SamlAuthenticationService service;

    /**
     * Produces the request string for the given environment; HandleResponse is later called with
     * the same environment and the identity provider's reply.
     */
    public String GenerateRequest (String dnsName, String environment) throws TimeOutException, UserException {
        return executor.execute (dnsName, () -> service.generateRequest (environment));
    }

    /**
     * Produces a ticket from the SAML response without needing an existing ticket, which is why
     * the executor is keyed only by DNS name.
     */
    public PROTicket HandleResponse (String dnsName, String environment, String samlResponse) throws TimeOutException, UserException {
        return executor.execute (dnsName, () -> service.handleResponse (environment, samlResponse));
    }

    public String SpMetadata (String dnsName) throws TimeOutException, UserException {
        return executor.execute (dnsName, () -> service.spMetadata ());
    }

    @Override
    public boolean isAutoStartup () {
        return true;
    }

    @Override
    public void stop (Runnable r) {
        stop ();
        r.run ();
    }

    @Override
    public void start () {
        this.setLogger (new StandardEventLogger (SERVICE_NAME, auditLogger));
        proServer.registerArmiService (SERVICE_NAME, this);
        isRunning = true;
    }

    @Override
    public void stop () {
        proServer.unregisterArmiService (SERVICE_NAME, this);
        isRunning = false;
    }

    @Override
    public boolean isRunning () {
        return isRunning;
    }

    @Override
    public int getPhase () {
        return 0;
    }
}
