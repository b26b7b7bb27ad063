package com.ixvovex.pro.restSession;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.restsession.IRESTSessionCallback;
import com.ixvovex.pro.armi.restsession.PRORESTSessionServiceSkeleton;
import com.ixvovex.pro.armi.restsession.RESTSessionInfo;
import com.ixvovex.pro.common.IxvovexDefs;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * Implementation for the ARMI service, implemented by Pro. Armi will use this
 * to communicate with Pro.
 */

@Component
public class Armi2RestSessionService extends PRORESTSessionServiceSkeleton implements SmartLifecycle {
    public static final String SERVICE_NAME = "PRORESTSessionService";

    private boolean isRunning;

    @Inject
    private IPROServer proServer;

    @Inject
    private ServiceMethodExecutor executor;

    @Inject
    private ILogEventAppender auditLogger;

    @InjectLogger
    private Logger logger;

    @Inject
    private RESTSessionService restSessionService;

    /**
     * Launch a REST Session with the given project
     *
     * @param ticket              the ticket
     * @param project             the project
     * @param restLicenseProfileName   the session-type
     * @param peaList             List of entity permissions
     * @param sessionID           the globally unique session ID
     * @param completionCallback  call-back for Armi
     */
    @Override
    public void LaunchRESTSession(final PROTicket ticket, final PROProject project, String restLicenseProfileName,
                                  final List<PROEntityAuthorization> peaList, final String sessionID,
                                  IRESTSessionCallback completionCallback) {
        logger.info("LaunchRESTSession: " + project.name + ":" + project.version + "; ID=" + sessionID);
        // The launch reports its own failures to the callback; those raised before it runs are reported here.
        final boolean[] launched = {false};
        try {
            executor.executeWithAPIKeySupport(ticket, () ->  {
                launched[0] = true;
                restSessionService.LaunchRESTSession(ticket, project, restLicenseProfileName, peaList, sessionID,
                                                     "", 0, completionCallback);
            }, IxvovexDefs.APIKeyScope.Task);
        } catch (UserException e) {
            logger.warn("LaunchRESTSession: UserException: " + e.getMessage());
            if (!launched[0]) {
                notifyFailure(completionCallback, sessionID, "LaunchRESTSession failed: " + e.getMessage());
            }
        }
    }

    /**
     * Launch a REST Session with the given project
     *
     * @param ticket              the ticket
     * @param project             the project
     * @param restLicenseProfileName   the session-type
     * @param peaList             List of entity permissions
     * @param sessionID           the globally unique session ID
     * @param completionCallback  call-back for Armi
     * @param sessionCallbackURL  URL to send a session callback to
     * @param idleSessionTimeout  idle timeout for the session
     */
    @Override
    public void LaunchRESTSessionV2(final PROTicket ticket, final PROProject project, String restLicenseProfileName,
                                    final List<PROEntityAuthorization> peaList, final String sessionID,
                                    final String sessionCallbackURL, final int idleSessionTimeout, IRESTSessionCallback completionCallback) {
        logger.info("LaunchRESTSessionV2: " + project.name + ":" + project.version + "; ID=" + sessionID);
        // The launch reports its own failures to the callback; those raised before it runs are reported here.
        final boolean[] launched = {false};
        try {
            executor.executeWithAPIKeySupport(ticket, () ->  {
                launched[0] = true;
                restSessionService.LaunchRESTSession(ticket, project, restLicenseProfileName, peaList, sessionID,
                        sessionCallbackURL, idleSessionTimeout, completionCallback);
            }, IxvovexDefs.APIKeyScope.Task);
        } catch (UserException e) {
            logger.warn("LaunchRESTSessionV2: UserException: " + e.getMessage());
            if (!launched[0]) {
                notifyFailure(completionCallback, sessionID, "LaunchRESTSessionV2 failed: " + e.getMessage());
            }
        }
    }

    /**
     * Terminate a REST Session with the given ID
     *
     * @param ticket the ticket
     * @param sessionID the session ID
     * @return always 1
     * @throws UserException
     */
    @Override
    public int TerminateRESTSession(final PROTicket ticket, final String sessionID) throws UserException {
        logger.info("TerminateRESTSession: " + sessionID);
        executor.executeWithAPIKeySupport(ticket, () -> restSessionService.TerminateRESTSession(ticket, sessionID), IxvovexDefs.APIKeyScope.Task);
        return 1;
    }

    /**
     * Get REST Session info
     *
     * @param ticket              the ticket
     * @param sessionID           the session ID
     * @param completionCallback  call-back for Armi
     */
    @Override
    public void GetRESTSessionInfo(final PROTicket ticket, final String sessionID, IRESTSessionCallback completionCallback) {
        logger.debug("GetRESTSessionInfo: " + sessionID);
        try {
            executor.executeWithAPIKeySupport(ticket, () -> {
                restSessionService.GetRESTSessionInfo(ticket, sessionID, completionCallback);
            }, IxvovexDefs.APIKeyScope.Task);
        } catch (UserException e) {
            logger.warn("GetRESTSessionInfo: UserException: " + e.getMessage());
            notifyFailure(completionCallback, sessionID, "GetRESTSessionInfo failed: " + e.getMessage());
        }
    }

    private void notifyFailure(IRESTSessionCallback completionCallback, String sessionID, String message) {
        RESTSessionInfo restSessionInfo = new RESTSessionInfo();
        restSessionInfo.sessionID = sessionID;
        restSessionInfo.address = "";
        restSessionInfo.state = RESTSessionState.ERROR.getId();
        try {
            completionCallback.onComplete(message, restSessionInfo);
        } catch (ConnectionException ce) {
            logger.warn("notifyFailure: completionCallback.onComplete failed: " + ce.getMessage());
        }
    }

    /**
     * Check connectivity
     */
    @Override
    public int CheckConnectivity() {
        return 0;
    }

    /**
     * Get session ticket based on token
     */
    @Override
    public PROTicket GetSessionTicketByToken(String ipAddress, String restToken) throws TimeOutException, UserException {
        return executor.execute(ipAddress, () -> restSessionService.GetSessionTicketByToken(restToken));
    }

    /**
     * Check given user has the rights to launch the given project
     */
    @Override
    public int CanLaunchTask(final PROTicket ticket, final PROProject project) throws TimeOutException, UserException {
        logger.info("CanLaunchTask: " + project.name + ":" + project.version);
        return executor.executeWithAPIKeySupport(ticket, () -> restSessionService.CanLaunchTask(ticket, project), IxvovexDefs.APIKeyScope.Task);
    }

    /**
     * Check given user has the rights to read the given project
     */
    @Override
    public int CanReadTask(final PROTicket ticket, final PROProject project) throws TimeOutException, UserException {
        logger.info("CanReadTask: " + project.name + ":" + project.version);
        return executor.executeWithAPIKeySupport(ticket, () -> restSessionService.CanReadTask(ticket, project), IxvovexDefs.APIKeyScope.Task);
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(Runnable runnable) {
        stop();
        runnable.run();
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
        return Integer.MAX_VALUE;
    }
}
