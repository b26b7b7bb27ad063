/*
 * Exposes authentication, MFA, environment, group, user and API key operations as a remote
 * service. Each public method forwards to IAuthenticationService or the MFA service through the
 * shared ServiceMethodExecutor. Calls made before a ticket exists (login, token lookup,
 * environment list) pass a DNS name to the executor. The rest pass the caller's ticket, and most
 * administrative ones go through executeWithAPIKeySupport with the API key scope the operation
 * belongs to. Spring's SmartLifecycle drives start and stop, which register and unregister this
 * object with the server under one fixed service name.
 */
package com.ixvovex.pro.authentication;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.AuthorizationResult;
import com.ixvovex.pro.armi.authentication.PROAPIKeyInfo;
import com.ixvovex.pro.armi.authentication.PROAuthenticationServiceSkeleton;
import com.ixvovex.pro.armi.authentication.PROEntInfo;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROEnvInfo;
import com.ixvovex.pro.armi.authentication.PROGroup;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.authentication.mfa.mfaAuthenticationInterface;
import com.ixvovex.pro.common.IxvovexDefs;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component("armi2ProAuthenticationService")
public class Armi2ProAuthenticationService extends PROAuthenticationServiceSkeleton implements SmartLifecycle {
    /**
     * Key under which start registers and stop unregisters this object, and the name given to the
     * audit event logger; both calls must use the same value.
     */
    private static final String SERVICE_NAME = "PROAuthenticationService";
    /**
     * Set by start and cleared by stop; Spring reads it through isRunning to decide whether stop
     * is needed.
     */
    private boolean isRunning;

    @Inject
    private IPROServer proServer;
    @Inject
    private IAuthenticationService authenticationService;
    @Inject
    private mfaAuthenticationInterface mfaService;
    @Inject
    private ServiceMethodExecutor executor;
    @Inject
    private ILogEventAppender auditLogger;
    @InjectLogger
    private Logger logger;

    /**
     * No ticket exists yet, so the DNS name is what identifies the call to the executor; the
     * ticket returned here is the one later methods pass back.
     */
    public PROTicket Login (String dnsName, String environment, String username, String pass) throws TimeOutException, UserException {
        return executor.execute (dnsName, () -> authenticationService.Login (environment, username, pass));
    }

    /**
     * A UserException from the executor is logged and swallowed, so the caller returns normally
     * whether or not MFA was actually disabled.
     */
    public void DisableMFA(PROTicket ticket){
        logger.info("Disabling MFA");
        try {
            executor.execute(ticket, () -> mfaService.disableMfa(ticket));
        } catch (UserException e) {
            logger.error("Error while disabling the MFA: {}", e.getMessage());
        }
    }

    /**
     * As in DisableMFA, a UserException is only logged, and the caller can't tell success from
     * failure.
     */
    public void EnableMFA(PROTicket ticket){
        logger.info("Enabling MFA");
        try {
            executor.execute(ticket, () -> mfaService.enableMfa(ticket));
        } catch (UserException e) {
            logger.error("Error while enabling the MFA: {}", e.getMessage());
        }
    }

    public String GetQRCodeUri(PROTicket ticket) throws TimeOutException, UserException {
        logger.info("Creating a QR code image for MFA scan");
        return executor.execute(ticket, () -> mfaService.generateQRCodeUri(ticket));
    }

    /**
     * Trades the ticket from Login plus a code for the ticket the MFA service returns; the
     * executor still sees the incoming ticket.
     */
    public PROTicket MFALogin(PROTicket ticket, String code) throws TimeOutException, UserException {
        logger.info("MFA login for obtaining the final ticket");
        return executor.execute(ticket, () -> mfaService.mfaLogin(ticket, code));

    }

    /**
     * Environment and username are read from ticket.user inside the lambda, so a ticket without a
     * user fails when the executor runs it, not at this line.
     */
    public boolean isMFAAuthenticated(PROTicket ticket, String code) throws TimeOutException, UserException {
        logger.info("Validating the MFA code");
        return executor.execute(ticket, () -> mfaService.isAuthenticated(ticket.user.environment, ticket.user.username,code));
    }

    public boolean IsMFAEnabled(PROTicket ticket) throws TimeOutException, UserException {
        logger.info("Checking if MFA is enabled");
        return executor.execute(ticket, () -> mfaService.mfaEnabled(ticket));
    }

    public PROTicket RefreshTicket (PROTicket ticket) throws TimeOutException, UserException {
        return executor.execute (ticket, () -> authenticationService.RefreshTicket (ticket));
    }

    /**
     * The ticket is used only by the executor; the logout itself is keyed by deviceId alone, and a
     * UserException is logged rather than thrown.
     */
    public void Logout (PROTicket ticket, String deviceId) {
        try {
            executor.execute (ticket, () -> authenticationService.Logout (deviceId));
        } catch (UserException e) {
            this.logger.error("Error while logging user out: {}", e.getMessage());
        }
    }



    public PROTicket Impersonate (PROTicket ticket, PROUser u) throws TimeOutException, UserException {
        return executor.execute (ticket, () -> authenticationService.Impersonate (ticket, u));
    }

    /**
     * Like Login, keyed by DNS name because the caller holds only a token, not a ticket.
     */
    public PROTicket GetTicketByToken (String dnsName, String token) throws TimeOutException, UserException {
        return executor.execute (dnsName, () -> authenticationService.GetTicketByToken (token));
    }

    /**
     * The single string parameter is handed to the executor as the DNS name; the environment list
     * call itself takes no arguments.
     */
    public List<PROEnvInfo> GetEnvironmentList (String s) throws TimeOutException, UserException {
        return executor.execute (s, () -> authenticationService.GetEnvironmentList ());
    }

    /**
     * Environment, entity, group and user administration run under the Authentication API key
     * scope, while the API key methods below use the APIKey scope.
     */
    public PROEnvInfo GetEnvironment (PROTicket ticket, String s) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.getEnvironment(s), IxvovexDefs.APIKeyScope.Authentication);
    }

    public List<PROEntInfo> GetEntityList (PROTicket ticket, String env, String[] usr, String[] grp) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.GetEntityList(ticket, env, usr, grp), IxvovexDefs.APIKeyScope.Authentication);
    }

    public List<PROEntInfo> GetEntityInfo (PROTicket ticket, int[] ids) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.GetEntityInfo(ticket, ids), IxvovexDefs.APIKeyScope.Authentication);
    }

    public List<PROAPIKeyInfo> GetAPIKeyList (PROTicket ticket) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.GetAPIKeyList (ticket), IxvovexDefs.APIKeyScope.APIKey);
    }

    public String[] GetAllAPIKeyScopes (PROTicket ticket) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.GetAllAPIKeyScopes(ticket), IxvovexDefs.APIKeyScope.APIKey);
    }

    /**
     * Uses plain execute with no API key scope, unlike the surrounding administrative calls;
     * UpdatePassword does the same.
     */
    public List<AuthorizationResult> ApplyAuthorizations (PROTicket ticket, int[] entities, List<PROEntityAuthorization> auth) throws TimeOutException, UserException {
        return executor.execute (ticket, () -> authenticationService.ApplyAuthorizations (ticket,entities,auth));
    }

    public PROEnvInfo AddEnvironment (PROTicket ticket, String environment, String description, List<PROEntityAuthorization> peaList) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.AddEnvironment (ticket, environment, description, peaList), IxvovexDefs.APIKeyScope.Authentication);
    }

    public PROEnvInfo UpdateEnvironment (PROTicket ticket, PROEnvInfo env) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.UpdateEnvironment (ticket, env), IxvovexDefs.APIKeyScope.Authentication);
    }

    public int RemoveEnvironment (PROTicket ticket, String environment) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.RemoveEnvironment(ticket, environment), IxvovexDefs.APIKeyScope.Authentication);
    }

    public int AssociateEnvironmentWithDomain (PROTicket ticket, String environment, String domainName) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.AssociateEnvironmentWithDomain (ticket, environment, domainName), IxvovexDefs.APIKeyScope.Authentication);
    }

    public int AssociateEnvironmentWithSaml (PROTicket ticket, String environment, String samlIdpUrl) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.AssociateEnvironmentWithSaml (ticket, environment, samlIdpUrl), IxvovexDefs.APIKeyScope.Authentication);
    }

    /**
     * The trailing argument to AddAPIKey is fixed to false here.
     */
    public PROAPIKeyInfo AddAPIKey (PROTicket ticket, String name, String expiryDate, String[] scopes) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.AddAPIKey (ticket, name, expiryDate, scopes, false), IxvovexDefs.APIKeyScope.APIKey);
    }

    /**
     * The ticket and target DNS go to the impersonating executor variant; the service call itself
     * receives only the name and expiry date, not the ticket or target account.
     */
    public PROAPIKeyInfo AddAppPublishingAPIKeyForAccount (PROTicket ticket, String targetAccountDNS, String name, String expiryDate) throws TimeOutException, UserException {
        return executor.executeImpersonatingWithAPIKeySupport (ticket, () -> authenticationService.AddAppPublishingAPIKey (name, expiryDate), targetAccountDNS);
    }

    public int RemoveAPIKey (PROTicket ticket, String name) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.RemoveAPIKey (ticket, name), IxvovexDefs.APIKeyScope.APIKey);
    }

    /**
     * Routed like AddAppPublishingAPIKeyForAccount: ticket and target DNS go to the executor, and
     * the service sees only the key name.
     */
    public int RemoveAppPublishingAPIKeyFromAccount (PROTicket ticket, String targetAccountDNS, String name) throws TimeOutException, UserException {
        return executor.executeImpersonatingWithAPIKeySupport (ticket, () -> authenticationService.RemoveAppPublishingAPIKey(name), targetAccountDNS);
    }

    /**
     * Runs under the Task scope, the only method in this class that does.
     */
    public PROTicket FillAPIKeyTicket (PROTicket ticket) throws TimeOutException, UserException {
        logger.info("FillAPIKeyTicket with DNS: {}", ticket.dnsName);
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.FillAPIKeyTicket (ticket), IxvovexDefs.APIKeyScope.Task);
    }

    public PROEntInfo AddGroup (PROTicket ticket, String environment, String group, String description) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.AddGroup (ticket, environment, group, description), IxvovexDefs.APIKeyScope.Authentication);
    }

    public int RemoveGroup (PROTicket ticket, PROGroup g) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.RemoveGroup (ticket, g), IxvovexDefs.APIKeyScope.Authentication);
    }

    /**
     * The service result is discarded, and the method returns 0 whenever the executor call doesn't
     * throw.
     */
    public int SetMaxUsersInGroup (PROTicket ticket, PROGroup g, int max_users) throws TimeOutException, UserException {
        executor.executeWithAPIKeySupport (ticket, () -> authenticationService.SetMaxUsersInGroup (ticket, g, max_users), IxvovexDefs.APIKeyScope.Authentication);
        return 0;
    }

    public PROEntInfo AddUser (PROTicket ticket, PROUser u, String fullname, String email, String password) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.AddUser (ticket, u, fullname, email, password), IxvovexDefs.APIKeyScope.Authentication);
    }

    /**
     * Like ApplyAuthorizations, plain execute with no API key scope.
     */
    public int UpdatePassword (PROTicket ticket, PROUser u, String password) throws TimeOutException, UserException {
        return executor.execute (ticket, () -> authenticationService.UpdatePassword (ticket, u, password));
    }

    public PROEntInfo UpdateUserInfo (PROTicket ticket, PROUser user, String fullname, String email) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.UpdateUserInfo (ticket, user, fullname, email), IxvovexDefs.APIKeyScope.Authentication);
    }

    public int RemoveUser (PROTicket ticket, PROUser u) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.RemoveUser (ticket, u), IxvovexDefs.APIKeyScope.Authentication);
    }

    public int AssociateUserGroup (PROTicket ticket, PROUser u, PROGroup g) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.AssociateUserGroup (ticket, u, g), IxvovexDefs.APIKeyScope.Authentication);
    }

    public int DisassociateUserGroup (PROTicket ticket, PROUser u, PROGroup g) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport (ticket, () -> authenticationService.DisassociateUserGroup (ticket, u, g), IxvovexDefs.APIKeyScope.Authentication);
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
