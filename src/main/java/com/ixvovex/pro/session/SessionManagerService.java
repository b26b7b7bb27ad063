package com.ixvovex.pro.session;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.session.PRORequestInfo;
import com.ixvovex.pro.armi.session.PROSession;
import com.ixvovex.pro.armi.session.PROSessionListEntry;
import com.ixvovex.pro.armi.session.PROSessionStatisticsEntry;
import com.ixvovex.pro.authentication.AuthenticationHelper;
import com.ixvovex.pro.authentication.PermissionService;
import com.ixvovex.pro.authentication.data.Authorization;
import com.ixvovex.pro.authentication.data.Entity;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;
import com.ixvovex.pro.data.dao.IPROMessagingQueueDao;
import com.ixvovex.pro.data.dao.IPROSessionRequestDao;
import com.ixvovex.pro.data.dao.IPROSessionRequestInfoDao;
import com.ixvovex.pro.data.dao.PROSessionListEntryDao;
import com.ixvovex.pro.data.dao.PROSessionStatisticsEntryDao;
import com.ixvovex.pro.data.entities.IxvovexSessionState;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.entities.PROSessionRequestInfo;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.job.runner.GenericSessionCallbackListener;
import com.ixvovex.pro.job.runner.ISessionCommandGateway;
import com.ixvovex.pro.job.runner.entities.RestartSessionRequest;
import com.ixvovex.pro.job.runner.entities.SessionCallback;
import com.ixvovex.pro.messaging.IMessagingService;
import com.ixvovex.pro.service.config.ConfigurationService;
import com.ixvovex.pro.service.session.SessionDecorator;
import com.ixvovex.pro.service.session.SessionService;
import com.ixvovex.pro.service.user.ProjectService;
import com.ixvovex.pro.service.user.UserService;

import jakarta.inject.Inject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import static com.ixvovex.pro.data.entities.IxvovexSessionState.*;
import static com.ixvovex.pro.data.i18n.MessageSupport.Message.*;

/**
 * Solver sessions of published apps: a session request row (with its request info and a client and
 * worker queue) is created by NewSession, handed to the job runner by StartSession (the runner
 * queues it by priority and scheduled time), and its state is then reported by the session process
 * itself (SetCurrentState, the Ack calls, SetRequestInfo) and, for ends the process cannot report,
 * by the runner's callbacks. Once a session is finished, errored or interrupted its state no longer
 * changes. Int results are 0 on success; refusals are thrown.
 */
@Component("sessionManagerService")
public class SessionManagerService extends LifecycleBeanWithMessageSupport implements ISessionManagerService, GenericSessionCallbackListener {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Read, write and execute flags of an authorization list.
     */
    private static final int READ = 4;
    private static final int WRITE = 8;
    private static final int EXECUTE = 16;

    /**
     * AS_QUEUED is in neither set: a queued session is not yet active but has not ended.
     */
    private static final Set<IxvovexSessionState> ACTIVE = EnumSet.of(AS_INITIALIZING, AS_READY, AS_RUNNING, AS_CLOSING);
    /**
     * ENDED states are final: changeState never leaves them, and only ended sessions may be
     * cleared.
     */
    private static final Set<IxvovexSessionState> ENDED = EnumSet.of(AS_FINISHED, AS_ERROR, AS_INTERRUPTED, AS_DELETED);

    @Inject
    private IPROSessionRequestDao sessionDao;
    @Inject
    private IPROSessionRequestInfoDao sessionInfoDao;
    @Inject
    private IPROMessagingQueueDao queueDao;
    @Inject
    private PROSessionListEntryDao sessionListDao;
    @Inject
    private PROSessionStatisticsEntryDao sessionStatisticsDao;
    @Inject
    private SessionService sessionService;
    @Inject
    private SessionDecorator sessionDecorator;
    @Inject
    private ISessionCommandGateway sessionStateChangeService;
    @Inject
    private IMessagingService messagingService;
    @Inject
    private ProjectService projectService;
    @Inject
    private UserService userService;
    @Inject
    private ConfigurationService configurationService;
    @Inject
    private PermissionService permissionService;

    /**
     * Not transactional: the queues and the session are each committed in their own transaction,
     * the queues first because the session row references them.
     */
    @Override
    public PROSession NewSession(PROTicket ticket, PROProject project, List<PROEntityAuthorization> peaList)
            throws TimeOutException, UserException {
        try {
            PROPublishingProject pproject = projectService.getProject(project);
            // Checked before any queue is created, so a refused caller leaves nothing behind.
            checkMayRun(ticket, pproject);

            // As for queues, an empty list gives the caller full rights.
            EntityAuthorizationList authList = peaList.isEmpty()
                    ? new EntityAuthorizationList(new Entity(ticket.user.entity), new Authorization(true, true, true))
                    : new EntityAuthorizationList(peaList);

            PROSession result = new PROSession();
            // A fresh random id, also used as the id of the request info row.
            result.sessionID = UUID.randomUUID().toString();
            // Client and worker each get their own queue with the same rights as the session.
            result.clientQueueID = messagingService.CreateQueue(ticket, authList).queueID;
            result.workerQueueID = messagingService.CreateQueue(ticket, authList).queueID;

            PROSessionRequest session = new PROSessionRequest(result.sessionID);
            session.setProject(pproject.getName());
            session.setProjectVersion(pproject.getVersion());
            session.setOwner(userService.getUser(ticket.user.entity));
            // The encoded list is what getSession later checks read and write rights against.
            session.setAuthorization(authList.encode());
            session.setClientQueue(queueDao.find(result.clientQueueID));
            session.setWorkerQueue(queueDao.find(result.workerQueueID));
            PROSessionRequestInfo sessionInfo = new PROSessionRequestInfo();
            sessionInfo.setId(result.sessionID);
            sessionService.createSessionDirectly(session, sessionInfo);

            logger.debug(messageSource.getMessage(PROMSG_PROT_NEWSESSIONOK, result.sessionID));
            return result;
        } catch (DaoException e) {
            throw createServiceException(e);
        }
    }

    /**
     * Not transactional: the request is committed (REQUIRES_NEW) before the runner is asked to start
     * it, so the started process finds it. The runner starts it at scheduledAt (seconds since the
     * epoch; 0 is now); the priority (with its adjustment) goes with the request, and the local
     * runner does not order by it.
     */
    @Override
    public int StartSession(PROTicket ticket, PROSession session, String licenseName, int priorityAdjustment, long scheduledAt) throws UserException {
        try {
            PROSessionRequest psession = getSession(ticket, session, WRITE);
            // A session is started once: it is still queued and has no licence yet.
            if (psession.getSessionState() != AS_QUEUED || psession.getLicenseName() != null) {
                throw invalidState(psession);
            }
            PROPublishingProject pproject = projectService.getProject(psession.getProject(), psession.getProjectVersion());
            checkMayRun(ticket, pproject);

            // An unknown or empty name falls back to the default worker profile, as in GetRunDetails.
            psession.setLicenseName(configurationService.getWorkerProfileOrDefault(licenseName).getName());
            psession.setPriorityAdjustment(priorityAdjustment);
            // Seconds to milliseconds, e.g. 90 becomes 90000; a negative value becomes 0, which
            // the runner treats as now.
            psession.setScheduledAt(new Date(Math.max(0, scheduledAt) * 1000));
            // Stored as "yyyy-MM-dd HH:mm:ss" text; changeState later measures the queue time from
            // it.
            psession.setSubmitTime(now());
            // Runs after the adjustment is set, so the corrected priority includes it.
            sessionDecorator.correctPriority(psession);
            // The saved instance is used from here on.
            psession = sessionService.saveSessionDirectly(psession);

            try {
                startSolverSession(psession, pproject);
            } catch (ServiceException e) {
                // The state is AS_QUEUED at this point, so changeState also fixes the queue and
                // start times.
                changeState(psession, AS_ERROR);
                sessionService.saveSessionDirectly(psession);
                throw new ServiceException(PROMSG_PROT_STARTSESSIONERR.getCode(), messageSource.getMessage(PROMSG_PROT_ERR),
                        messageSource.getMessage(PROMSG_PROT_STARTSESSIONERR, psession.getId(), e.getMessage()), e);
            }
            logger.debug(messageSource.getMessage(PROMSG_PROT_STARTSESSIONOK, psession.getId()));
            return 0;
        } catch (DaoException e) {
            throw createServiceException(e);
        }
    }

    private void startSolverSession(PROSessionRequest psession, PROPublishingProject pproject) throws ServiceException {
        int timeOut = psession.getSessionRequestInfo().getTimeOut();
        // Time-out in seconds becomes milliseconds, e.g. 30 becomes 30000; zero or negative is
        // passed as -1.
        sessionStateChangeService.startSolverSession(psession.getOwner(), psession, pproject, timeOut > 0 ? timeOut * 1000L : -1, "", 0);
    }

    /**
     * A solver session is started again as StartSession first started it.
     */
    public void startSessionAgain(RestartSessionRequest request) throws Exception {
        // Takes no ticket, so no permission or state check is made here; the stored project
        // version is used.
        PROSessionRequest psession = sessionDao.findBySessionId(request.getSessionId())
                .orElseThrow(() -> error(PROMSG_PROT_SESSNFOUND, request.getSessionId()));
        startSolverSession(psession, projectService.getProject(psession.getProject(), psession.getProjectVersion()));
    }

    /**
     * A session still waiting in the runner's queue is taken out and finished; a running one is
     * set to closing and asked to finish, after which it reports its end itself.
     */
    @Override
    @Transactional(rollbackFor = UserException.class)
    public int EndSession(PROTicket ticket, PROSession session) throws UserException {
        PROSessionRequest psession = getSession(ticket, session, WRITE);
        IxvovexSessionState state = psession.getSessionState();
        // A queued session with a licence was already handed to the runner and must be removed
        // there; one without was never started and is only marked.
        if (state == AS_QUEUED) {
            if (psession.getLicenseName() != null) {
                sessionStateChangeService.sendSessionTerminateRequest(psession.getId());
            }
            // From AS_QUEUED the queue and start times are set, but no run time.
            changeState(psession, AS_FINISHED);
        } else if (ACTIVE.contains(state)) {
            changeState(psession, AS_CLOSING);
            sessionStateChangeService.sendSessionFinishRequest(psession.getId());
        }
        // An already ended session is written back unchanged and still gives 0.
        sessionDao.update(psession);
        logger.debug(messageSource.getMessage(PROMSG_PROT_ENDSESSIONOK, psession.getId()));
        return 0;
    }

    @Override
    @Transactional(rollbackFor = UserException.class)
    public int InterruptSession(PROTicket ticket, PROSession session) throws UserException {
        PROSessionRequest psession = getSession(ticket, session, WRITE);
        // A queued session counts as not ended and is interrupted too.
        if (!ENDED.contains(psession.getSessionState())) {
            // Only a started session is known to the runner.
            if (psession.getLicenseName() != null) {
                sessionStateChangeService.sendSessionTerminateRequest(psession.getId());
            }
            changeState(psession, AS_INTERRUPTED);
            sessionDao.update(psession);
        }
        logger.debug(messageSource.getMessage(PROMSG_PROT_HARDINTOK, psession.getId()));
        return 0;
    }

    @Override
    @Transactional(readOnly = true)
    public int CurrentState(PROTicket ticket, PROSession proSession) throws UserException {
        // The ordinal is the value sent to clients, so reordering the enum changes what they see.
        return getSession(ticket, proSession, READ).getSessionState().ordinal();
    }

    /**
     * Reported by the session process; state is an IxvovexSessionState ordinal and msg, for an
     * error, is kept as the request's error message.
     */
    @Override
    @Transactional(rollbackFor = UserException.class)
    public int SetCurrentState(PROTicket ticket, PROSession proSession, int state, String msg) throws UserException {
        PROSessionRequest psession = getSession(ticket, proSession, WRITE);
        // AS_DELETED cannot be reported; out-of-range values are refused before indexing values().
        if (state < 0 || state >= IxvovexSessionState.values().length || state == AS_DELETED.ordinal()) {
            throw invalidState(psession);
        }
        IxvovexSessionState newState = IxvovexSessionState.values()[state];
        changeState(psession, newState);
        // Tests the resulting state: a request for a different state on an already failed session
        // does not store msg, but another error report replaces the stored message.
        if (psession.getSessionState() == AS_ERROR && StringUtils.isNotEmpty(msg)) {
            psession.getSessionRequestInfo().setErrorMessage(msg);
            sessionInfoDao.update(psession.getSessionRequestInfo());
        }
        sessionDao.update(psession);
        logger.debug(messageSource.getMessage(PROMSG_PROT_SESSSTATEOK, psession.getId(), psession.getSessionState()));
        return 0;
    }

    /**
     * The session started solving a task. maxTaskTime is not used: nothing limits a single task.
     */
    @Override
    @Transactional(rollbackFor = UserException.class)
    public int AckStartedNewTask(PROTicket ticket, PROSession session, int maxTaskTime) throws UserException {
        return acknowledge(ticket, session, AS_RUNNING, "solving");
    }

    /**
     * The session has no more tasks and waits idle for new ones.
     */
    @Override
    @Transactional(rollbackFor = UserException.class)
    public int AckFinishedAllTasks(PROTicket ticket, PROSession session) throws UserException {
        return acknowledge(ticket, session, AS_READY, "idle");
    }

    @Override
    @Transactional(readOnly = true)
    public PRORequestInfo GetRequestInfo(PROTicket ticket, PROSession proSession) throws UserException {
        PROSessionRequestInfo info = getSession(ticket, proSession, READ).getSessionRequestInfo();
        PRORequestInfo result = new PRORequestInfo();
        result.clientReference = info.getClientReference();
        result.description = info.getDescription();
        result.procedure = info.getProcedureName();
        result.timeOut = info.getTimeOut();
        result.inputDataVersion = info.getInputDataVersion();
        result.outputDataVersion = info.getOutputDataVersion();
        result.logFileVersion = info.getLogFileVersion();
        result.errorMessage = info.getErrorMessage();
        result.errorCode = info.getErrorCode();
        result.status = info.getStatus();
        return result;
    }

    @Override
    @Transactional(rollbackFor = UserException.class)
    public int SetRequestInfo(PROTicket ticket, PROSession session, PRORequestInfo requestInfo) throws UserException {
        PROSessionRequestInfo info = getSession(ticket, session, WRITE).getSessionRequestInfo();
        // Every field is overwritten, so nulls in requestInfo clear stored values; a changed
        // time-out only affects later starts.
        info.setClientReference(requestInfo.clientReference);
        info.setDescription(requestInfo.description);
        info.setProcedureName(requestInfo.procedure);
        info.setTimeOut(requestInfo.timeOut);
        info.setInputDataVersion(requestInfo.inputDataVersion);
        info.setOutputDataVersion(requestInfo.outputDataVersion);
        info.setLogFileVersion(requestInfo.logFileVersion);
        info.setErrorMessage(requestInfo.errorMessage);
        info.setErrorCode(requestInfo.errorCode);
        info.setStatus(requestInfo.status);
        sessionInfoDao.update(info);
        logger.debug(messageSource.getMessage(PROMSG_PROT_SETREQUESTINFOOK, info.getId()));
        return 0;
    }

    // The list queries leave out sessions the ticket may not read; "*" as the only id, or a user
    // with username "*" or a negative entity, stands for all.

    @Override
    @Transactional(readOnly = true)
    public List<PROSessionListEntry> RetrieveSessionList(PROTicket ticket, String[] ids) {
        return sessionListDao.getAllById(ticket, ids);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PROSessionListEntry> RetrieveSessionListByDate(PROTicket ticket, PROUser user, PROProject project, Date date) {
        return sessionListDao.getNotDeletedSessions(ticket, user, project, date);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PROSessionListEntry> RetrieveActiveSessionList(PROTicket ticket, PROUser user, PROProject project) {
        // The DAO filters by ordinal values.
        return sessionListDao.getSessionsWithStatus(ticket, user, project, ordinals(ACTIVE));
    }

    @Override
    @Transactional(readOnly = true)
    public List<PROSessionListEntry> RetrieveSessionListByStatus(PROTicket ticket, PROUser user, PROProject project, int status) {
        return sessionListDao.getSessionsWithStatus(ticket, user, project, status);
    }

    @Override
    @Transactional(readOnly = true)
    public List<PROSessionListEntry> RetrieveNotFinishedSessionList(PROTicket ticket, PROUser user) {
        // Everything not ended, which includes AS_QUEUED.
        return sessionListDao.getSessionsWithStatus(ticket, user, null, ordinals(EnumSet.complementOf(EnumSet.copyOf(ENDED))));
    }

    /**
     * beginDate and endDate are seconds since the epoch, 0 for no bound; grouping holds "date",
     * "user", "model", "version" and/or "status", and resolution 1..5 groups dates by year, month,
     * day, hour or minute.
     */
    @Override
    @Transactional(readOnly = true)
    public List<PROSessionStatisticsEntry> RetrieveSessionStatistics(PROUser user, PROProject project, long beginDate, long endDate,
            int resolution, String[] grouping) throws UserException {
        try {
            // Seconds to milliseconds; 0 becomes the epoch itself.
            return sessionStatisticsDao.getStatistics(user, project, new Date(beginDate * 1000), new Date(endDate * 1000), resolution,
                    grouping == null ? new String[0] : grouping);
        } catch (DaoException e) {
            throw createServiceException(e);
        }
    }

    /**
     * Removes the listed ended sessions the ticket may write, with their request info, queues and
     * stored data; others are left alone. Not transactional: the removal commits on its own.
     */
    @Override
    public int ClearSessionDatabase(PROTicket ticket, String[] ids) throws TimeOutException, UserException {
        List<PROSessionRequest> sessions = sessionDao.getAllById(ids).stream()
                .filter(s -> ENDED.contains(s.getSessionState()) && AuthenticationHelper.hasAccess(WRITE, s.getAuthorization(), ticket))
                .toList();
        // Nothing matched: cleanup is not called at all.
        if (sessions.isEmpty()) {
            logger.debug(messageSource.getMessage(PROMSG_PROT_CLRNOTHING));
            return 0;
        }
        try {
            sessionService.cleanupSessions(sessions);
        } catch (DaoException e) {
            throw createServiceException(e);
        }
        logger.debug(messageSource.getMessage(PROMSG_PROT_CLRALL));
        return 0;
    }

    // ---------- GenericSessionCallbackListener

    /**
     * Records ends of solver and verify sessions that the session process did not report itself (a
     * crash, a time-out, a kill by the runner, the end of a verify run).
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void handle(SessionCallback sessionCallback) throws Exception {
        SessionState state = sessionCallback.getState();
        // Progress callbacks are ignored; only a finished state is recorded.
        if (!state.isFinished()) {
            return;
        }
        Optional<PROSessionRequest> found = sessionDao.findBySessionId(sessionCallback.getSessionId());
        // An unknown session or one already ended is left as is, so repeated or late callbacks
        // change nothing.
        if (found.isEmpty() || ENDED.contains(found.get().getSessionState())) {
            return;
        }
        PROSessionRequest psession = found.get();
        // FINISHED maps to AS_FINISHED, TERMINATED to AS_INTERRUPTED, and any other finished state
        // to AS_ERROR.
        IxvovexSessionState newState = state == SessionState.FINISHED ? AS_FINISHED
                : state == SessionState.TERMINATED ? AS_INTERRUPTED : AS_ERROR;
        logger.info("Session {} ended with {}, recording {}", psession.getId(), state, newState);
        changeState(psession, newState);
        if (newState == AS_ERROR) {
            // With no message the runner state's name is stored, so the error message is never
            // empty.
            psession.getSessionRequestInfo().setErrorMessage(StringUtils.defaultIfEmpty(sessionCallback.getMessage(), state.name()));
            sessionInfoDao.update(psession.getSessionRequestInfo());
        }
        sessionDao.update(psession);
    }

    @Override
    public boolean canHandle(SessionType sessionType) {
        // Callbacks of other session types are never passed to this listener's handle.
        return sessionType == SessionType.SOLVER || sessionType == SessionType.VERIFY;
    }

    // ---------- helpers

    private int acknowledge(PROTicket ticket, PROSession session, IxvovexSessionState newState, String managerState) throws UserException {
        PROSessionRequest psession = getSession(ticket, session, WRITE);
        changeState(psession, newState);
        // The row is updated before the request is sent.
        sessionDao.update(psession);
        // Only a session manager in the cloud keeps these states; on premises this does nothing.
        sessionStateChangeService.sendSetSessionStateRequest(psession.getId(), managerState, "");
        logger.debug(messageSource.getMessage(PROMSG_PROT_SESSACKOK, psession.getId()));
        return 0;
    }

    /**
     * The session request of the given session, which the ticket must be allowed to read (4) or
     * write (8).
     */
    private PROSessionRequest getSession(PROTicket ticket, PROSession session, int permFlags) throws UserException {
        Optional<PROSessionRequest> found;
        try {
            found = sessionDao.findBySessionId(session.sessionID);
        } catch (DaoException e) {
            throw createServiceException(e);
        }
        if (found.isEmpty()) {
            throw error(PROMSG_PROT_SESSNFOUND, session.sessionID);
        }
        permissionService.checkPermission(permFlags, found.get().getAuthorization(), ticket, PROMSG_PROT_SESSIONAUTH.getCode(),
                messageSource.getMessage(PROMSG_PROT_ERR), messageSource.getMessage(PROMSG_PROT_SESSIONAUTH, session.sessionID));
        return found.get();
    }

    /**
     * Running a session needs read and execute rights on the app, as for REST task sessions.
     */
    private void checkMayRun(PROTicket ticket, PROPublishingProject pproject) throws UserException {
        permissionService.checkPermission(READ, pproject, ticket);
        permissionService.checkPermission(EXECUTE, pproject, ticket);
    }

    /**
     * Sets the state unless the session has already ended, and keeps the times: leaving the queue
     * fixes the queue time and starts the run, ending fixes the run time.
     */
    private static void changeState(PROSessionRequest psession, IxvovexSessionState newState) {
        IxvovexSessionState oldState = psession.getSessionState();
        // Setting the current state again is a no-op and keeps the times.
        if (ENDED.contains(oldState) || oldState == newState) {
            return;
        }
        // Going straight from AS_QUEUED to an ended state sets queue and start times but no run
        // time.
        if (oldState == AS_QUEUED) {
            psession.setQueueTime(secondsSince(psession.getSubmitTime()));
            psession.setStartTime(now());
        } else if (ENDED.contains(newState)) {
            psession.setRunTime(secondsSince(psession.getStartTime()));
        }
        psession.setSessionState(newState);
    }

    private ServiceException invalidState(PROSessionRequest psession) {
        return error(PROMSG_PROT_SESSIONINVSTATE, psession.getId(), psession.getSessionState());
    }

    private ServiceException error(Message message, Object... args) {
        return new ServiceException(message.getCode(), messageSource.getMessage(PROMSG_PROT_ERR), messageSource.getMessage(message, args));
    }

    private static Integer[] ordinals(Set<IxvovexSessionState> states) {
        return states.stream().map(Enum::ordinal).toArray(Integer[]::new);
    }

    private static String now() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; the JVM's time zone
        // applies.
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    /**
     * Example: submitted 10:00:00, now 10:01:30 gives 90. A future time gives 0, and a null or
     * unparsable one gives 0 too.
     */
    private static int secondsSince(String time) {
        try {
            return (int) Math.max(0, (System.currentTimeMillis() - new SimpleDateFormat(DATE_FORMAT).parse(time).getTime()) / 1000);
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }
}
