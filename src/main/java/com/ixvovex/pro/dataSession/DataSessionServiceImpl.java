/*
 * Backs the remote data session service. It lists stored sessions as remote DataSession view
 * objects and lets an admin terminate one by id. Listing runs in a read-only transaction and
 * builds each view from the session's user, environment and project. Termination checks admin
 * rights before delegating to DataSessionManagerService.
 */
package com.ixvovex.pro.dataSession;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.datasession.DataSession;
import com.ixvovex.pro.authentication.AuthenticationService;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.service.user.EnvironmentService;

import jakarta.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DataSessionServiceImpl extends LifecycleBeanWithMessageSupport implements DataSessionService {

    @Inject
    private AuthenticationService authenticationService;

    @Inject
    private DataSessionManagerService dataSessionManagerService;

    @Inject
    private EnvironmentService environmentService;

    // Don't return the key to get the data, so mainly the Environment, Project name/version, device info, session hash
    @Override
    @Transactional(readOnly = true)
    public List<DataSession> getAllDataSessions() throws UserException, TimeOutException {

        // SimpleDateFormat is not thread-safe, so each call makes its own instance instead of
        // sharing one.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return dataSessionManagerService.getAll().stream().map(dataSession -> {
            try {
                DataSession result = new DataSession();
                result.deviceId = dataSession.getDeviceId();
                result.username = dataSession.getUser().getLogin();
                // The user's env value is resolved through EnvironmentService. A DaoException
                // cannot leave the lambda as a checked exception, so it becomes an
                // IllegalStateException and the whole listing fails.
                result.environment = environmentService.getEnvironment(dataSession.getUser().getEnv()).getEnvironment();
                result.id = dataSession.getId();
                result.projectName = dataSession.getProject().getName();
                result.projectVersion = dataSession.getProject().getVersion();
                // processId carries the session hash, while id carries the stored entity id.
                result.processId = dataSession.getDataSessionHash();
                result.createTime = df.format(dataSession.getCreatedAt());
                return result;
            } catch (DaoException e) {
                throw new IllegalStateException("Could not find environment " + dataSession.getUser().getEnv());
            }
        }).collect(Collectors.toList());
    }

    @Override
    @Transactional(rollbackFor = {UserException.class, TimeOutException.class})
    public int terminateSession(PROTicket ticket, String sessionId) throws UserException, TimeOutException {
        // Being admin in any environment is enough. Others get a UserException with the localized
        // no-access message, and nothing is terminated.
        if (!authenticationService.isAdminInSomeEnvironment(ticket)) {
            throw new UserException(MessageSupport.Message.PROMSG_ACTION_NO_ACCESS.getCode(), messageSource.getMessage(MessageSupport.Message.PROMSG_ACTION_NO_ACCESS.getDescription()));
        }

        dataSessionManagerService.terminateSession(sessionId);

        logger.info("Terminated session {} per request from {}@{}", sessionId, ticket.user.username, ticket.user.environment);

        // Always 0 on success; failures arrive as exceptions.
        return 0;
    }

    @Override
    public int getPhase() {
        // Started last, stopped first.
        return Integer.MAX_VALUE;
    }

}
