package com.ixvovex.pro.restSession;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.restsession.IRESTSessionCallback;
import com.ixvovex.pro.armi.restsession.RESTSessionInfo;
import com.ixvovex.pro.authentication.AuthenticationService;
import com.ixvovex.pro.authentication.PermissionService;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;
import com.ixvovex.pro.common.ITicketSupport;
import com.ixvovex.pro.data.entities.PROAuthenticationEnvironment;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.entities.SessionResource;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.job.runner.ISessionCommandGateway;
import com.ixvovex.pro.job.runner.entities.ListenUri;
import com.ixvovex.pro.logging.security.RESTTokenLogonFailureSecurityEvent;
import com.ixvovex.pro.logging.security.RESTTokenLogonSecurityEvent;
import com.ixvovex.pro.logging.security.SecurityEventHandler;
import com.ixvovex.pro.service.config.ConfigurationService;
import com.ixvovex.pro.service.session.SessionService;
import com.ixvovex.pro.service.user.EnvironmentService;
import com.ixvovex.pro.service.user.ProjectService;
import com.ixvovex.pro.service.user.UserService;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Implementation for the REST session service.
 * The REST session service allows REST servers to request (and terminate) REST sessions from within Pro.
 */
@Component
public class RESTSessionServiceImpl extends LifecycleBeanWithMessageSupport implements RESTSessionService {

    // The maximum time in minutes between a request to change the state of a session and the reply to arrive.
    private final int RESTSessionStateChangeTimeoutInMinutes = 5;

    @Inject
    private AuthenticationService authenticationService;

    @Inject
    private ConfigurationService configurationService;

    @Inject
    private EnvironmentService environmentService;

    @Inject
    private PermissionService permissionService;

    @Inject
    private ProjectService projectService;

    @Inject
    private SessionService sessionService;

    @Inject
    private ISessionCommandGateway sessionStateChangeService;

    @Inject
    private UserService userService;

    @Inject
    private SecurityEventHandler securityEventHandler;

    @Inject
    private ITicketSupport ticketSupport;

    /**
     * Launches a REST session and reports the result through the completion callback.
     *
     * @param ticket              a valid ticket
     * @param project             project version to run
     * @param restLicenseProfileName the license-profile for the session
     * @param peaList             list of entity permissions
     * @param sessionID           the session id
     * @param sessionCallbackURL  an optional URI to send a session-end callback to
     * @param idleSessionTimeout  timeout for the session to become idle
     * @param completionCallback  invoked with the session info once the launch succeeded or failed
     * @throws UserException      in case of authorization issues or data access issues.
     */
    @Override
    public void LaunchRESTSession(PROTicket ticket, PROProject project, String restLicenseProfileName,
                                  List<PROEntityAuthorization> peaList, String sessionID, String sessionCallbackURL,
                                  int idleSessionTimeout, IRESTSessionCallback completionCallback) throws UserException {
        // The info starts as ERROR with an empty address and port 0, so every failure callback
        // reports that state; only a successful start overwrites it.
        RESTSessionInfo restSessionInfo = new RESTSessionInfo();
        restSessionInfo.sessionID = sessionID;
        restSessionInfo.address = "";
        restSessionInfo.port = 0;
        restSessionInfo.state = RESTSessionState.ERROR.getId();

        try {
            final PROAuthenticationUser user = userService.getUser(ticket.user);

            final PROPublishingProject pproject = projectService.getProject(project);

            try {
                // On a permission failure, the callback is sent first and the exception is then
                // rethrown, so Armi and the caller both see it.
                checkPermissions(ticket, pproject);
            } catch (ExpectedUserException e) {
                logger.warn("LaunchRESTSession {} failed: not authorized {}", sessionID, e.getMessage());
                makeArmiCallback(completionCallback, "LaunchRESTSession failed: not authorized " + e.getMessage(), restSessionInfo);
                throw e;
            }

            final PROSessionRequest session = buildSessionRequest(sessionID, pproject, restLicenseProfileName, ticket, peaList);

            logger.info("Requesting start of REST Session {} for project {}/{}", sessionID, pproject.getName(), pproject.getVersion() );

            // 5 minutes is 5 * 60 * 1000 = 300000 ms; the cast keeps the arithmetic in long.
            long stateChangeTimeout = (long)RESTSessionStateChangeTimeoutInMinutes * 60 * 1000; // milliseconds
            logger.info("LaunchRESTSession: stateChangeTimeout: {}", stateChangeTimeout);

            // Start the session; the listen URI points to the address at which the session will be running.
            long timeout = -1;
            try {
                final ListenUri uri = sessionStateChangeService.startRESTSession(user, session, pproject, timeout, sessionCallbackURL, idleSessionTimeout,
                        stateChangeTimeout);

                restSessionInfo.address = uri.getHost();
                restSessionInfo.port = uri.getPort();
                restSessionInfo.state = RESTSessionState.RUNNING.getId();
                logger.info("LaunchRESTSession success!");
                makeArmiCallback(completionCallback, "LaunchRESTSession success!", restSessionInfo);

            } catch (final ServiceException e) {
                logger.warn("LaunchRESTSession failed: {}", e.getMessage());

                // clean up, as the session did not start
                sessionStateChangeService.sendSessionTerminateRequest(session.getId());
                makeArmiCallback(completionCallback, "LaunchRESTSession failed: " + e.getMessage(), restSessionInfo);
            }
        } catch (final DaoException e) {
            // DAO failures are converted to a ServiceException so that the caller gets the same
            // exception type as other service errors.
            final ServiceException se = createServiceException(e);
            logger.warn("LaunchRESTSession {} failed: DAO exception {}", sessionID, se.getMessage());
            makeArmiCallback(completionCallback, "LaunchRESTSession failed: DAO exception: " + se.getMessage(), restSessionInfo);
            throw se;
        } catch (final ServiceException se) {
            // This also covers a missing license profile from buildSessionRequest, which is raised
            // before any start is attempted.
            makeArmiCallback(completionCallback, "LaunchRESTSession failed: DAO exception: " + se.getMessage(), restSessionInfo);
            throw se;
        }
    }


    /**
     * Terminate a REST Session with the given ID
     *
     * @param ticket the ticket
     * @param sessionID the session ID
     * @return 0 on success, 1 on failure
     * @throws UserException
     */
    @Override
    public int TerminateRESTSession(PROTicket ticket, String sessionID) throws UserException {
        // ticket.user must be non-null, because it is read for the log line before the request is
        // sent.
        logger.info("TerminateRESTSession {} per request from {}@{}", sessionID, ticket.user.username, ticket.user.environment);
        try {
            sessionStateChangeService.sendSessionTerminateRequest(sessionID);
            return 0;
        } catch (ServiceException e) {
            logger.error("TerminateRESTSession: ServiceException occurred: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Get info from a REST session (status, address and port)
     *
     * @param ticket             the ticket
     * @param sessionID          the unique session ID
     * @param completionCallback the call-back to call with the done / failure RESTSessionInfo,
     */
    @Override
    public void GetRESTSessionInfo(PROTicket ticket, String sessionID, IRESTSessionCallback completionCallback) {
        logger.info("GetRESTSessionInfo {} per request from {}@{}", sessionID, ticket.user.username, ticket.user.environment);

        // The callback always receives the ERROR state, an empty address and port 0, with only the
        // session ID echoed back.
        RESTSessionInfo restSessionInfo = new RESTSessionInfo();
        restSessionInfo.sessionID = sessionID;
        restSessionInfo.address = "";
        restSessionInfo.port = 0;
        restSessionInfo.state = RESTSessionState.ERROR.getId();

        // not implemented for now
        try {
            // A ConnectionException from the callback is logged and swallowed, so this method
            // never fails because of Armi.
            completionCallback.onComplete("GetRESTSessionInfo success!", restSessionInfo);
        } catch (ConnectionException ce) {
            logger.warn("GetRESTSessionInfo: completionCallback.onComplete failed: " + ce.getMessage());
        }
    }

    /**
     * Check if the given user may launch the given project
     *
     * @param ticket the ticket
     * @param project the project
     * @return 1 when launch-permissions are available, 0 when not OK; -1 on error
     */
    @Override
    public int CanLaunchTask(final PROTicket ticket, final PROProject project) throws UserException {
        PROPublishingProject pproject;
        try {
            // A lookup failure returns -1, which keeps it distinct from a permission denial (0).
            pproject = projectService.getProject(project);
        } catch (final DaoException e) {
            logger.warn("CanLaunchTask: projectService.getProject() failed: " + e.getMessage());
            return -1;
        }
        try {
            // launching needs both R and X permissions
            permissionService.checkPermission(4, pproject, ticket);
        } catch (final ExpectedUserException e) {
            logger.warn("CanLaunchTask: permissionService.checkPermission(Authorization.R ..) failed: " + e.getMessage());
            return 0;
        }
        try {
            permissionService.checkPermission(16, pproject, ticket);
            return 1;
        } catch (final ExpectedUserException e) {
            logger.warn("CanLaunchTask: permissionService.checkPermission(Authorization.X ..) failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Check if the given user has Read rights on the given project
     *
     * @param ticket the ticket
     * @param project the project
     * @return 1 when read-permissions are available, 0 when not OK; -1 on error
     */
    @Override
    public int CanReadTask(final PROTicket ticket, final PROProject project) throws UserException {
        PROPublishingProject pproject;
        try {
            // A lookup failure returns -1; only permission 4 decides between 1 and 0.
            pproject = projectService.getProject(project);
        } catch (final DaoException e) {
            logger.warn("CanReadTask: projectService.getProject() failed: " + e.getMessage());
            return -1;
        }
        try {
            permissionService.checkPermission(4, pproject, ticket);
            return 1;
        } catch (final ExpectedUserException e) {
            logger.warn("CanReadTask: permissionService.checkPermission(Authorization.R ..) failed: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Authenticate the token and get a session ticket based on that.
     * Specifically the given token is compared with the own token, obtained from the REST_SERVER_TOKEN
     * environment variable.
     *
     * @param restToken  the token
     * @return a PROTicket on success
     */
    @Override
    public PROTicket GetSessionTicketByToken(String restToken) throws TimeOutException, UserException {
        // ownToken is never null here, so a null restToken becomes a mismatch rather than a
        // NullPointerException.
        String ownToken = getOwnRESTToken();

        if (!ownToken.equals(restToken)) {
            logger.warn("GetSessionTicketByToken: tickets mismatch");
            // Every outcome emits a security event; a success event is emitted only after the user
            // lookup has also worked.
            securityEventHandler.handleEvent(new RESTTokenLogonFailureSecurityEvent(restToken));
            throw new ServiceException(MessageSupport.Message.PROMSG_PROT_RESTSESSIONAUTH.getCode(), "GetSessionTicketByToken failed");
        }
        try {
            // get admin user of root env
            PROAuthenticationUser userInfo = userService.getUser("ROOT", "admin");

            // get the environment name belonging to this user
            PROAuthenticationEnvironment env = environmentService.getEnvironment(userInfo.getEnv());

            PROUser user = new PROUser();

            // the entity is needed to add when requesting a session
            user.entity = userInfo.getPk().getUserEnc();
            user.username = userInfo.getLogin();
            user.environment = env.getEnvironment();

            securityEventHandler.handleEvent(new RESTTokenLogonSecurityEvent(restToken));
            return ticketSupport.createNewTicketForValidatedUser(user, 1);
        } catch (final DaoException e) {
            // A failed user lookup is reported with the same message code and text as a token
            // mismatch.
            securityEventHandler.handleEvent(new RESTTokenLogonFailureSecurityEvent(restToken));
            throw new ServiceException(MessageSupport.Message.PROMSG_PROT_RESTSESSIONAUTH.getCode(), "GetSessionTicketByToken failed");
        }
    }

    @Override
    public int getPhase() {
        return Integer.MAX_VALUE;
    }

    // Private methods

    /**
     * Get the Own REST token, from the REST_SERVER_TOKEN environment variable
     *
     * @return the Own REST token
     * @throws ServiceException when the environment variable cannot be read
     */
    private String getOwnRESTToken() throws ServiceException {
        try {
            // A missing REST_SERVER_TOKEN variable makes every token check fail with a
            // ServiceException.
            String ownToken = System.getenv("REST_SERVER_TOKEN");

            if (ownToken == null) {
                logger.warn("getOwnRESTToken: Own token is NULL!");
                throw new ServiceException(MessageSupport.Message.PROMSG_PROT_RESTSESSIONAUTH.getCode(), "GetSessionTicketByToken authentication failure");
            }
            return ownToken;
        } catch (SecurityException se) {
            logger.warn("getOwnRESTToken: SecurityException: " + se.getMessage());
            throw new ServiceException(MessageSupport.Message.PROMSG_PROT_RESTSESSIONAUTH.getCode(), "GetSessionTicketByToken authentication failure");
        } catch (NullPointerException ne) {
            logger.warn("getOwnRESTToken: SecurityException NULL pointer exception");
            throw new ServiceException(MessageSupport.Message.PROMSG_PROT_RESTSESSIONAUTH.getCode(), "GetSessionTicketByToken authentication failure");
        }
    }

    private void checkPermissions(PROTicket ticket, PROPublishingProject project) throws ExpectedUserException {
        // launching needs both R and X permissions
        permissionService.checkPermission(4, project, ticket);
        // Both checks must pass; the first one that fails throws and stops the launch.
        permissionService.checkPermission(16, project, ticket);
    }

    private PROSessionRequest buildSessionRequest(String sessionID, PROPublishingProject pproject, String restLicenseProfileName, PROTicket ticket,
                                                  List<PROEntityAuthorization> peaList) throws DaoException, ServiceException {
        final PROSessionRequest session = new PROSessionRequest(sessionID);
        session.setProject(pproject.getName());
        session.setProjectVersion(pproject.getVersion());
        // The owner is looked up from the ticket's user entity, so a missing user surfaces as a
        // DaoException.
        session.setOwner(userService.getUser(ticket.user.entity));

        EntityAuthorizationList publishAuth = new EntityAuthorizationList(peaList);
        // The caller's entity permissions are encoded and stored with the session request.
        session.setAuthorization(publishAuth.encode());

        // The license-name is configured in the configuration service
        // so we need to go lookup what that name is.
        final Optional<SessionResource> found = configurationService.getWorkerProfile(restLicenseProfileName);
        // An unknown profile name aborts the request with a ServiceException before anything is
        // started.
        if (found.isPresent()) {
            final SessionResource profile = found.get();
            session.setLicenseName(profile.getName());
        } else {
            logger.warn("cannot find license-profile for REST sessions");
            throw new ServiceException(MessageSupport.Message.PROMSG_PROT_SESSMANERR.getCode(), "Could not find license-profile 'REST'");
        }
        return session;

    }

    private void makeArmiCallback(IRESTSessionCallback completionCallback, String message, RESTSessionInfo restSessionInfo) {
        try {
            // Only a ConnectionException is swallowed here, so a broken callback never hides the
            // launch result from the caller.
            completionCallback.onComplete(message, restSessionInfo);
        } catch (ConnectionException ce) {
            logger.warn("LaunchRESTSession: completionCallback.onComplete failed: " + ce.getMessage());
        }
    }
}
