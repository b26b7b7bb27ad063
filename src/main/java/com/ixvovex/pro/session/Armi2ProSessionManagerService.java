/*
 * Exposes session-management operations as an ARMI service. Each remote method logs its arguments
 * at debug level and passes the ticket plus a lambda that calls ISessionManagerService to
 * ServiceMethodExecutor, returning whatever the executor returns. NewSession, StartSession and
 * EndSession go through executeWithAPIKeySupport with the Task scope; all other operations use
 * plain execute. Spring starts the bean automatically: start installs an event logger built on the
 * injected appender and registers the bean with IPROServer, and stop unregisters it under the same
 * name.
 */
package com.ixvovex.pro.session;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.session.PRORequestInfo;
import com.ixvovex.pro.armi.session.PROSession;
import com.ixvovex.pro.armi.session.PROSessionListEntry;
import com.ixvovex.pro.armi.session.PROSessionManagerServiceSkeleton;
import com.ixvovex.pro.armi.session.PROSessionStatisticsEntry;
import com.ixvovex.pro.common.IxvovexDefs;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * The bean name matters only to Spring lookups; the ARMI registration uses SERVICE_NAME instead.
 */
@Component("armi2ProSessionManagerService")
public class Armi2ProSessionManagerService extends PROSessionManagerServiceSkeleton implements SmartLifecycle {

    /**
     * Used for registering, unregistering and naming the event logger, so all three refer to the
     * same service.
     */
    private static final String SERVICE_NAME = "PROSessionManagerService";
    /**
     * Set only by start and stop and read by isRunning, so it reflects whether the last lifecycle
     * call registered or unregistered the service.
     */
    private boolean isRunning;

    @Inject
    private IPROServer proServer;
    @Inject
    private ISessionManagerService sessionManager;
    @Inject
    private ServiceMethodExecutor executor;

    @InjectLogger
    private Logger logger;

    /**
     * Not used directly; start wraps it in a StandardEventLogger for the inherited logger.
     */
    @Inject
    private ILogEventAppender auditLogger;

    @Override
    public PROSession NewSession(
            final PROTicket ticket, final PROProject project, final List<PROEntityAuthorization> peaList)
            throws TimeOutException, UserException {
        // The message reads project.name and project.version, so a null project throws
        // NullPointerException here, before the executor is reached.
        logger.debug("NewSession: " + project.name + " / " + project.version);
        // One of three operations that accept API-key tickets, limited to the Task scope; the
        // lambda runs only if the executor chooses to call it.
        return executor.executeWithAPIKeySupport(ticket, () -> sessionManager.NewSession(ticket, project, peaList), IxvovexDefs.APIKeyScope.Task );
    }

    @Override
    public int StartSession(
            final PROTicket ticket, final PROSession session, final String licenseName,
            final int priorityAdjustment, final int scheduledAt)
            throws TimeOutException, UserException {
        logger.debug("StartSession: " + session.sessionID);
        // scheduledAt arrives as an int and widens to the long the interface expects, with no
        // change in value.
        return executor.executeWithAPIKeySupport(ticket,  () -> sessionManager.StartSession(ticket, session, licenseName, priorityAdjustment, scheduledAt), IxvovexDefs.APIKeyScope.Task);
    }

    @Override
    public int EndSession(final PROTicket ticket, final PROSession session)
            throws TimeOutException, UserException {
        logger.debug("EndSession: " + session.sessionID);
        return executor.executeWithAPIKeySupport(ticket, () -> sessionManager.EndSession(ticket, session), IxvovexDefs.APIKeyScope.Task);
    }

    @Override
    public int InterruptSession(final PROTicket ticket, final PROSession session)
            throws TimeOutException, UserException {
        logger.debug("InterruptSession: " + session.sessionID);
        // Plain execute, unlike the three calls above, so no API-key scope is passed for
        // interrupting a session.
        return executor.execute(ticket, () -> sessionManager.InterruptSession(ticket, session));
    }

    @Override
    public int CurrentState(final PROTicket ticket, final PROSession proSession)
            throws TimeOutException, UserException {
        logger.debug("CurrentState: " + proSession.sessionID);
        return executor.execute(ticket, () -> sessionManager.CurrentState(ticket, proSession));
    }

    @Override
    public int SetCurrentState(final PROTicket ticket, final PROSession proSession, final int state, final String msg)
            throws TimeOutException, UserException {
        // The state code is logged but msg is not.
        logger.debug("SetCurrentState: " + proSession.sessionID + ", " + state);
        return executor.execute(ticket, () -> sessionManager.SetCurrentState(ticket, proSession, state, msg));
    }

    @Override
    public int AckStartedNewTask(final PROTicket ticket, final PROSession session, final int maxTaskTime)
            throws TimeOutException, UserException {
        logger.debug("AckStartedNewTask: " + session.sessionID);
        return executor.execute(ticket, () -> sessionManager.AckStartedNewTask(ticket, session, maxTaskTime));
    }

    @Override
    public int AckFinishedAllTasks(final PROTicket ticket, final PROSession session)
            throws TimeOutException, UserException {
        logger.debug("AckFinishedAllTasks: " + session.sessionID);
        return executor.execute(ticket, () -> sessionManager.AckFinishedAllTasks(ticket, session));
    }

    @Override
    public PRORequestInfo GetRequestInfo(final PROTicket ticket, final PROSession proSession)
            throws TimeOutException, UserException {
        logger.debug("GetRequestInfo: " + proSession.sessionID);
        return executor.execute(ticket, () -> sessionManager.GetRequestInfo(ticket, proSession));
    }

    @Override
    public int SetRequestInfo(final PROTicket ticket, final PROSession session, final PRORequestInfo requestInfo)
            throws TimeOutException, UserException {
        logger.debug("SetRequestInfo: " + session.sessionID);
        return executor.execute(ticket, () -> sessionManager.SetRequestInfo(ticket, session, requestInfo));
    }

    @Override
    public List<PROSessionListEntry> RetrieveSessionList(final PROTicket ticket, final String[] ids)
            throws TimeOutException, UserException {
        // Arrays.toString prints "null" for a null array, so logging does not throw before the
        // call is forwarded.
        logger.debug("RetrieveSessionList: " + Arrays.toString(ids));
        return executor.execute(ticket, () -> sessionManager.RetrieveSessionList(ticket, ids));
    }

    @Override
    public List<PROSessionListEntry> RetrieveSessionListByDate(
            final PROTicket ticket, final PROUser user, final PROProject project, final long dateSec)
            throws TimeOutException, UserException {
        logger.debug("RetrieveSessionListByDate: " + user.environment + "/" + user.username + "(" + user.entity + "), " + project.name + " / " + project.version + ": " + dateSec);
        // dateSec counts seconds, while Date takes milliseconds, hence the factor of 1000; for
        // example dateSec 60 becomes new Date(60000).
        return executor.execute(ticket, () -> sessionManager.RetrieveSessionListByDate(ticket, user, project, new Date(dateSec * 1000)));
    }

    @Override
    public List<PROSessionListEntry> RetrieveActiveSessionList(
            final PROTicket ticket, final PROUser user, final PROProject project)
            throws TimeOutException, UserException {
        logger.debug("RetrieveActiveSessionList: " + user.environment + "/" + user.username + "(" + user.entity + "), " + project.name + " / " + project.version);
        return executor.execute(ticket, () -> sessionManager.RetrieveActiveSessionList(ticket, user, project));
    }

    @Override
    public List<PROSessionListEntry> RetrieveSessionListByStatus(
            final PROTicket ticket, final PROUser user, final PROProject project, final int status)
            throws TimeOutException, UserException {
        logger.debug("RetrieveSessionListByStatus: " + user.environment + "/" + user.username + "(" + user.entity + "), " + project.name + " / " + project.version + ": " + status);
        return executor.execute(ticket, () -> sessionManager.RetrieveSessionListByStatus(ticket, user, project, status));
    }

    @Override
    public List<PROSessionStatisticsEntry> RetrieveSessionStatistics(
            final PROTicket ticket, final PROUser user, final PROProject project,
            final long beginDate, final long endDate, final int resolution, final String[] grouping)
            throws TimeOutException, UserException {

        logger.debug("RetrieveSessionStatistics " + user.environment + "/" + user.username + "(" + user.entity + "), "+ project.name + "/" + project.version + ": " + beginDate + "-" + endDate + "[" + Arrays.toString(grouping) + "]");
        // The ticket goes only to the executor; the service call gets user, project and the range,
        // with beginDate and endDate passed on as raw longs and not converted to Date as in
        // RetrieveSessionListByDate.
        return executor.execute(ticket, () -> sessionManager.RetrieveSessionStatistics(user, project, beginDate, endDate, resolution, grouping));
    }

    @Override
    public int ClearSessionDatabase(final PROTicket ticket, final String[] ids) throws UserException, TimeOutException {
        logger.debug("ClearSessionDatabase: [" + Arrays.toString(ids) + "]");
        // ids is forwarded unchanged; the brackets in the message wrap the brackets
        // Arrays.toString already adds.
        return executor.execute(ticket, () -> sessionManager.ClearSessionDatabase(ticket, ids));
    }

    //---------- SmartLifecycle

    @Override
    public boolean isAutoStartup() {
        // Returning true makes Spring call start() when the context refreshes, so the service is
        // registered without any explicit call.
        return true;
    }

    @Override
    public void stop(Runnable r) {
        // Spring waits for the callback during shutdown, so it must run; here it runs at once
        // after the synchronous stop.
        stop();
        r.run();
    }

    @Override
    public void start() {
        // Installs the event logger before registration, so it is already in place once the
        // service can be reached through the server.
        setLogger(new StandardEventLogger(SERVICE_NAME, auditLogger));

        proServer.registerArmiService(SERVICE_NAME, this);
        isRunning = true;
    }

    @Override
    public void stop() {
        // Takes the same name and instance that start registered.
        proServer.unregisterArmiService(SERVICE_NAME, this);
        isRunning = false;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public int getPhase() {
        // Spring starts lower phases first and stops higher phases first, so this bean starts
        // after beans of lower phases and stops before them; the usage service shares phase 3.
        return 3;
    }
}
