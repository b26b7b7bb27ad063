/*
 * Launches, tracks and stops sessions on a remote session manager over HTTPS, using the current
 * execution context for the host name, the ticket cookie and the account id on every call. Each
 * start method POSTs a launch request, then records the returned session-manager name against the
 * session id in its own transaction. Most start methods then long-poll the session's event stream
 * in windows of up to 30 seconds until a state at or past the target arrives. Non-verify state
 * changes go to the callback handler along the way. Later terminate, state, status and resolve
 * calls read the stored mapping, so those sessions must be launched through launchSession first.
 */
package com.ixvovex.pro.job.runner;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.TicketSupport;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.dao.ISessionNameMappingDao;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.entities.SessionNameMapping;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.exceptions.SessionAcquireTimeoutException;
import com.ixvovex.pro.job.runner.entities.ListenUri;
import com.ixvovex.pro.job.runner.entities.SessionCallback;
import com.ixvovex.pro.session.cloud.SessionManagerException;
import com.ixvovex.pro.session.cloud.dto.LaunchExternalSessionParams;
import com.ixvovex.pro.session.cloud.dto.LaunchSessionRequest;
import com.ixvovex.pro.session.cloud.dto.LaunchSolveSessionParams;
import com.ixvovex.pro.session.cloud.dto.LaunchSolverLeaseSessionParams;
import com.ixvovex.pro.session.cloud.dto.LaunchTaskSessionParams;
import com.ixvovex.pro.session.cloud.dto.LaunchVerifySessionParams;
import com.ixvovex.pro.session.cloud.dto.LaunchWebUiSessionParams;
import com.ixvovex.pro.session.cloud.dto.SessionEvent;
import com.ixvovex.pro.session.cloud.dto.SessionEventList;
import com.ixvovex.pro.session.cloud.dto.SessionResponse;
import com.ixvovex.pro.session.cloud.dto.SetSessionStateParams;

import jakarta.inject.Inject;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * REST implementation of {@link ISessionCommandGateway}.
 */
@Component
@Profile("CLOUD")
public class SessionManagerRestGateway implements ISessionCommandGateway {

    /**
     * Port put into the ListenUri returned for webui data sessions once they reach RUNNING.
     */
    private static final int IXVOVEX_PORT = 12002;
    /**
     * Port put into the ListenUri returned for REST task sessions once they reach RUNNING.
     */
    private static final int REST_SESSION_PORT = 12003;

    /** Event kinds requested when polling for session state changes. */
    private static final String STATE_CHANGE_EVENTS = "running,solving,idle,finished,terminated,timedout,crashed";

    /** Maximum duration of a single events poll while waiting for a state change. */
    private static final int POLL_INTERVAL_SECONDS = 30;

    /** Startup timeout for webui and external service sessions. */
    private static final long DEFAULT_STARTUP_TIMEOUT_MS = 180_000L;

    /**
     * Cookie name under which buildHeaders sends the base64 JSON ticket of the current context on
     * every request.
     */
    private static final String PRO_COOKIE_NAME = "com.ixvovex.pro.ticket";

    @InjectLogger
    private Logger logger;

    /**
     * Every HTTP call in this class goes through the two exchange helpers, which use this
     * template.
     */
    @Autowired
    @Qualifier("sessionManagerRestTemplate")
    private RestTemplate restTemplate;

    /**
     * Persists the pairing of session id and session-manager name; written by
     * storeSessionNameMapping and read by the resolvers, lookupSessionName and fetchStatusInfo.
     */
    @Inject
    private ISessionNameMappingDao sessionNameMappingDao;

    @Inject
    private SessionCallbackHandler sessionCallbackHandler;

    /**
     * Used only by storeSessionNameMapping, which opens its own REQUIRES_NEW transaction with it.
     */
    @Autowired
    @Qualifier("tm")
    private PlatformTransactionManager transactionManager;

    /**
     * Fire-and-forget: the solve session is launched and its name stored, but no state is awaited.
     */
    @Override
    public void startSolverSession(PROAuthenticationUser user, PROSessionRequest session, PROPublishingProject project,
                                   long timeoutMs, String callbackURL, int idleTimeout) throws ServiceException {
        // A missing queue yields a null id in the launch params instead of a NullPointerException.
        String clientQueueId = session.getClientQueue() != null ? session.getClientQueue().getId() : null;
        String workerQueueId = session.getWorkerQueue() != null ? session.getWorkerQueue().getId() : null;
        // Effective priority is the sum of base priority and adjustment, e.g. 5 plus 2 sends 7.
        LaunchSolveSessionParams params = new LaunchSolveSessionParams(
                project.getName(),
                project.getVersion(),
                session.getId(),
                session.getPriority() + session.getPriorityAdjustment(),
                session.getSessionRequestInfo().getDescription(),
                clientQueueId,
                workerQueueId,
                session.getId()
        );
        launchSession(session.getId(), new LaunchSessionRequest("solve", params));
    }

    /**
     * Launches a task session, blocks up to stateChangeTimeoutMs until it reports a running state,
     * and returns its address on REST_SESSION_PORT.
     */
    @Override
    public ListenUri startRESTSession(PROAuthenticationUser user, PROSessionRequest session,
                                      PROPublishingProject project, long timeoutMs,
                                      String callbackURL, int idleTimeout, long stateChangeTimeoutMs) throws ServiceException {
        LaunchTaskSessionParams params = new LaunchTaskSessionParams(
                project.getName(),
                project.getVersion(),
                callbackURL,
                null
        );
        String sessionName = launchSession(session.getId(), new LaunchSessionRequest("task", params));
        AwaitResult result = awaitState(session.getId(), sessionName, SessionState.RUNNING,
                REST_SESSION_PORT, stateChangeTimeoutMs, SessionType.REST);
        // Guards the case where awaitState comes back without a URI, turning it into a
        // ServiceException.
        return result.uri().orElseThrow(() -> new ServiceException(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(), "Session did not return a listen URI"));
    }

    /**
     * Blocks until the verify session reaches FINISHED within stateChangeTimeoutMs, then reports
     * that completion through one callback.
     */
    @Override
    public void startVerifySession(PROAuthenticationUser user, PROSessionRequest session,
                                   PROPublishingProject project, long timeoutMs, long stateChangeTimeoutMs) throws ServiceException {
        LaunchVerifySessionParams params = new LaunchVerifySessionParams(
                project.getName(),
                project.getVersion(),
                null
        );
        String sessionName = launchSession(session.getId(), new LaunchSessionRequest("verify", params));
        // No URI is expected here; FINISHED is the target, and any later terminal state
        // (terminated, timed out, crashed) ends the wait with an exception.
        awaitState(session.getId(), sessionName, SessionState.FINISHED, 0, stateChangeTimeoutMs, SessionType.VERIFY);
        // awaitState dispatches no callbacks for verify sessions, so dispatch the FINISHED callback explicitly.
        SessionCallback cb = new SessionCallback();
        cb.setSessionId(session.getId());
        cb.setState(SessionState.FINISHED);
        // Account id comes from the execution context of the calling thread, so this must run
        // where that context is set.
        cb.setClientId(ExecutionContextManager.getContext().getAccountId());
        cb.setSessionType(SessionType.VERIFY);
        sessionCallbackHandler.dispatchCallback(cb);
    }

    /**
     * Launches a webui session with the fixed 180-second startup timeout and returns its address
     * on IXVOVEX_PORT.
     */
    @Override
    public ListenUri startDataSession(String sessionId, PROPublishingProject project,
                                      PROAuthenticationUser user, String seatId) throws ServiceException {
        LaunchWebUiSessionParams params = new LaunchWebUiSessionParams(
                project.getName(),
                project.getVersion(),
                null
        );
        String sessionName = launchSession(sessionId, new LaunchSessionRequest("webui", params));
        AwaitResult result = awaitState(sessionId, sessionName, SessionState.RUNNING,
                IXVOVEX_PORT, DEFAULT_STARTUP_TIMEOUT_MS, SessionType.WEBUI);
        return result.uri().orElseThrow(() -> new ServiceException(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(), "Session did not return a listen URI"));
    }

    /**
     * Launches a container session and returns its address on the caller's listenPort once it
     * runs, within 180 seconds.
     */
    @Override
    public ListenUri startExternalService(String sessionId, String serviceName, List<String> parameters,
                                          String dockerImageName, String dockerImageVersion,
                                          int listenPort, long maxRuntimeMs) throws ServiceException {
        // Parameters are joined with single spaces into one string, e.g. ["-a", "1"] becomes "-a
        // 1"; the port is sent as text.
        LaunchExternalSessionParams params = new LaunchExternalSessionParams(
                serviceName,
                dockerImageName,
                dockerImageVersion,
                String.valueOf(listenPort),
                String.join(" ", parameters),
                sessionId,
                null
        );
        String sessionName = launchSession(sessionId, new LaunchSessionRequest("external", params));
        AwaitResult result = awaitState(sessionId, sessionName, SessionState.RUNNING,
                listenPort, DEFAULT_STARTUP_TIMEOUT_MS, SessionType.EXTERNAL_SERVICE);
        return result.uri().orElseThrow(() -> new ServiceException(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(), "Session did not return a listen URI"));
    }

    /**
     * Unlike launchSession, no mapping is stored and nothing is awaited, so callers must keep the
     * returned session-manager name themselves. They then pass that name to awaitLeaseStateChange
     * or to the terminate call with skipLookup.
     */
    @Override
    public String launchLeaseSession(String webuiSessionName, long acquireTimeoutMs, long leaseDurationMs, String description)
            throws ServiceException {
        // Durations are sent in ISO-8601 form, e.g. 90000 ms becomes "PT1M30S".
        LaunchSolverLeaseSessionParams params = new LaunchSolverLeaseSessionParams(
                webuiSessionName,
                Duration.ofMillis(acquireTimeoutMs).toString(),
                Duration.ofMillis(leaseDurationMs).toString(),
                description
        );
        URI uri = URI.create(buildBaseUrl() + "/sessions");
        SessionResponse response = exchange(uri, HttpMethod.POST, new LaunchSessionRequest("solve", params), SessionResponse.class);
        String sessionName = response.name();
        logger.info("Launched lease session for webui {} got SessionManager name {}", webuiSessionName, sessionName);
        return sessionName;
    }

    /**
     * Performs a single long poll and returns the first event that maps to a state, or UNKNOWN
     * when none arrived. The caller passes the returned index back as fromIndex on the next call.
     */
    @Override
    public ISessionCommandGateway.LeaseStateChange awaitLeaseStateChange(String leaseSessionName, int fromIndex, long waitMs)
            throws ServiceException {
        SessionEventList events = fetchEvents(leaseSessionName, fromIndex, waitMs);
        // Starts from the caller's index so a poll with no events returns it unchanged and nothing
        // is re-read later.
        int nextFromIndex = fromIndex;
        for (SessionEvent event : events.sessionEvents()) {
            // Index plus one points past this event; the max keeps it from moving backwards. E.g.
            // fromIndex 4 and an event at index 6 give 7. Later events in the same batch are not
            // counted, so the next poll fetches them again.
            nextFromIndex = Math.max(nextFromIndex, event.index() + 1);
            SessionState arrived = mapEventKindToState(event.kind());
            if (arrived != null) {
                return new ISessionCommandGateway.LeaseStateChange(arrived, event.data(), nextFromIndex);
            }
        }
        // Timeout or no relevant events — return UNKNOWN to signal "still waiting"
        return new ISessionCommandGateway.LeaseStateChange(SessionState.UNKNOWN, null, nextFromIndex);
    }

    @Override
    public void sendSessionFinishRequest(String sessionId) throws ServiceException {
        // Intentionally a no-op.
    }

    /**
     * Resolves the argument to a name, falling back to the raw input when unmapped, then PATCHes
     * the requested state and reason.
     */
    @Override
    public void sendSetSessionStateRequest(String sessionId, String state, String reason) throws ServiceException {
        String sessionName = resolveToSessionName(sessionId);
        URI uri = buildUri("/sessions/{name}/state", sessionName);
        exchange(uri, HttpMethod.PATCH, new SetSessionStateParams(state, reason));
    }

    @Override
    public void sendSessionTerminateRequest(String sessionId) throws ServiceException {
        sendSessionTerminateRequest(sessionId, false);
    }

    /**
     * With skipLookup the argument is used directly as the session-manager name. Otherwise a
     * stored mapping is required, and a missing one throws.
     */
    @Override
    public void sendSessionTerminateRequest(String sessionId, boolean skipLookup) throws ServiceException {
        String sessionName = skipLookup ? sessionId : lookupSessionName(sessionId);
        URI uri = buildUri("/sessions/{name}/terminate", sessionName);
        exchange(uri, HttpMethod.PATCH, null);
    }

    /**
     * The id lookup uses the lowercased input, while the name lookup uses the original text. Null
     * or empty input is returned unchanged.
     */
    @Override
    public String resolveToSessionId(String sessionIdOrName) throws ServiceException {
        if (sessionIdOrName == null || sessionIdOrName.isEmpty()) return sessionIdOrName;
        String normalized = sessionIdOrName.toLowerCase(Locale.ROOT);
        try {
            // Check if input is a PRO session ID
            Optional<SessionNameMapping> bySessionId = sessionNameMappingDao.findBySessionId(normalized);
            if (bySessionId.isPresent()) return normalized;
            // Input might be a SessionManager session name — do reverse lookup
            Optional<SessionNameMapping> bySessionName = sessionNameMappingDao.findBySessionName(sessionIdOrName);
            if (bySessionName.isPresent()) return bySessionName.get().getSessionId();
            // Neither found - pass through
            logger.warn("Could not resolve '{}' to a session ID, passing through as-is", sessionIdOrName);
            // Unresolved input comes back lowercased, e.g. "ABC-1" yields "abc-1".
            return normalized;
        } catch (DaoException e) {
            throw new ServiceException(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(),
                    "Failed to resolve '" + sessionIdOrName + "' to session ID", e);
        }
    }

    /**
     * Mirrors resolveToSessionId, but an unresolved or already-valid name is returned with its
     * original casing.
     */
    @Override
    public String resolveToSessionName(String sessionIdOrName) throws ServiceException {
        if (sessionIdOrName == null || sessionIdOrName.isEmpty()) return sessionIdOrName;
        String normalized = sessionIdOrName.toLowerCase(Locale.ROOT);
        try {
            // Check if input is a PRO session ID
            Optional<SessionNameMapping> bySessionId = sessionNameMappingDao.findBySessionId(normalized);
            if (bySessionId.isPresent()) return bySessionId.get().getSessionName();
            // Input might already be a SessionManager session name
            Optional<SessionNameMapping> bySessionName = sessionNameMappingDao.findBySessionName(sessionIdOrName);
            if (bySessionName.isPresent()) return sessionIdOrName;
            // Neither found - pass through
            logger.warn("Could not resolve '{}' to a session name, passing through as-is", sessionIdOrName);
            return sessionIdOrName;
        } catch (DaoException e) {
            throw new ServiceException(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(),
                    "Failed to resolve '" + sessionIdOrName + "' to session name", e);
        }
    }

    /**
     * Looks up each id one after another; results keep the input order.
     */
    @Override
    public List<SessionStatusInfo> getSessionStatusInfo(SessionType sessionType, List<String> sessionIds) throws ServiceException {
        if (sessionIds.isEmpty()) return Collections.emptyList();
        // All session types currently use the same type-agnostic status lookup.
        return sessionIds.stream().map(this::fetchStatusInfo).toList();
    }

    /**
     * Pages through solve sessions 100 at a time and stops on an empty page, a short page or 1000
     * collected results. E.g. 250 matches take pages of 100, 100 and 50; the short third page ends
     * the loop.
     */
    @Override
    public List<ISessionCommandGateway.SmSolveSessionInfo> listSmSolveSessions(String appName, String appVersion,
                                                                               Instant createdAfter) throws ServiceException {
        final int pageSize = 100;
        final int maxResults = 1000;
        // Formats to whole seconds in UTC, so any sub-second part of createdAfter is dropped from
        // the filter.
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
        List<ISessionCommandGateway.SmSolveSessionInfo> result = new ArrayList<>();
        int offset = 0;
        // Page through solve sessions until an empty or short page, or until the cap is reached
        while (result.size() < maxResults) {
            UriComponentsBuilder builder = UriComponentsBuilder
                    .fromUriString(buildBaseUrl() + "/sessions")
                    .queryParam("kind_equal", "solve")
                    .queryParam("limit", pageSize)
                    .queryParam("offset", offset);
            // Name and version filters are added only when non-empty, so null or "" means no
            // filtering on that field.
            if (appName != null && !appName.isEmpty()) {
                builder.queryParam("app_name_equal_ci", appName);
            }
            if (appVersion != null && !appVersion.isEmpty()) {
                builder.queryParam("app_version_equal_ci", appVersion);
            }
            if (createdAfter != null) {
                builder.queryParam("created_at_greater_than", fmt.format(createdAfter));
            }
            URI uri = builder.build().toUri();
            SmSolveSessionListResponse response = exchange(uri, HttpMethod.GET, null, SmSolveSessionListResponse.class);
            if (response == null || response.sessions() == null || response.sessions().isEmpty()) {
                break;
            }
            result.addAll(response.sessions());
            if (response.sessions().size() < pageSize) {
                break;
            }
            offset += pageSize;
        }
        // Full pages add exactly 100 each, so the loop ends with at most 1000 results. The warning
        // also fires when exactly 1000 sessions exist.
        if (result.size() >= maxResults) {
            logger.warn("listSmSolveSessions: result capped at {} sessions; list may be truncated", maxResults);
        }
        return result;
    }

    /**
     * JSON shape of one page of the session list; a null list is treated like an empty page.
     */
    private record SmSolveSessionListResponse(List<ISessionCommandGateway.SmSolveSessionInfo> sessions) {}

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private String buildBaseUrl() {
        // Rebuilt on each call from the context's DNS name, so the target host follows whichever
        // context is current on the thread.
        return "https://" + ExecutionContextManager.getContext().getDnsName() + "/pro/session-manager/v1";
    }

    /**
     * The POST happens before the mapping is stored. If storing fails, the remote session already
     * exists, yet a ServiceException is thrown.
     */
    private String launchSession(String sessionId, LaunchSessionRequest body) throws ServiceException {
        URI uri = URI.create(buildBaseUrl() + "/sessions");
        SessionResponse response = exchange(uri, HttpMethod.POST, body, SessionResponse.class);
        String sessionName = response.name();
        storeSessionNameMapping(sessionId, sessionName);
        logger.info("Launched session {} → SessionManager name {}", sessionId, sessionName);
        return sessionName;
    }

    /**
     * REQUIRES_NEW commits the mapping independently of any surrounding transaction, so it stays
     * visible to later lookups even if the caller rolls back. It works as an upsert keyed by
     * session id: relaunching the same id replaces the stored name.
     */
    private void storeSessionNameMapping(String sessionId, String sessionName) throws ServiceException {
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        TransactionStatus tx = transactionManager.getTransaction(def);
        try {
            Optional<SessionNameMapping> existingMapping = sessionNameMappingDao.findBySessionId(sessionId);
            if (existingMapping.isPresent()) {
                SessionNameMapping mapping = existingMapping.get();
                mapping.setSessionName(sessionName);
                sessionNameMappingDao.update(mapping);
            } else {
                sessionNameMappingDao.create(new SessionNameMapping(sessionId, sessionName));
            }
            transactionManager.commit(tx);
        } catch (Exception e) {
            transactionManager.rollback(tx);
            throw new ServiceException(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(),
                    "Failed to store session name mapping for " + sessionId, e);
        }
    }

    /**
     * Carries the listen address, if any, and the event index reached when the wait ended.
     */
    private record AwaitResult(Optional<ListenUri> uri, int fromIndex) {}

    /**
     * Polls until an event at or past targetState arrives, or throws once the deadline passes. The
     * comparison uses SessionState declaration order, so reordering that enum changes which events
     * end the wait.
     */
    private AwaitResult awaitState(String sessionId, String sessionName, SessionState targetState,
                                   int servicePort, long timeoutMs, SessionType sessionType)
            throws ServiceException {
        // The deadline is fixed once, so the total wait is bounded by timeoutMs however many polls
        // it takes.
        long deadline = System.currentTimeMillis() + timeoutMs;
        int fromIndex = 0;
        // Read once before polling so every callback from this wait carries the same account.
        Long accountId = ExecutionContextManager.getContext().getAccountId();

        // Iterative poll loop — each fetchEvents call covers at most POLL_INTERVAL_SECONDS.
        while (true) {
            long remainingMs = deadline - System.currentTimeMillis();
            if (remainingMs <= 0) {
                throw new SessionAcquireTimeoutException(
                        MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(),
                        "Session " + sessionId + " did not reach state " + targetState
                                + " within " + timeoutMs + "ms");
            }
            // E.g. a 180000 ms timeout polls 30000 ms at a time; with 12000 ms left, the last poll
            // asks for 12000 ms.
            long pollMs = Math.min(remainingMs, POLL_INTERVAL_SECONDS * 1000L);
            SessionEventList events = fetchEvents(sessionName, fromIndex, pollMs);

            for (SessionEvent event : events.sessionEvents()) {
                // Advances past every event seen, including unmapped ones, so the next poll never
                // returns them again.
                fromIndex = Math.max(fromIndex, event.index() + 1);

                SessionState arrived = mapEventKindToState(event.kind());
                if (arrived == null) continue;

                // Dispatch callbacks for every session type except VERIFY.
                if (sessionType != SessionType.VERIFY) {
                    SessionCallback cb = new SessionCallback();
                    cb.setSessionId(sessionId);
                    cb.setState(arrived);
                    cb.setClientId(accountId);
                    cb.setSessionType(sessionType);
                    // Event data, when present, travels to the callback as its message.
                    if (event.data() != null) {
                        cb.setMessage(event.data());
                    }
                    sessionCallbackHandler.dispatchCallback(cb);
                }

                // Reaching or passing the target ends the wait. A RUNNING arrival yields a URI;
                // reaching a non-running target exactly returns quietly; any other later state
                // throws.
                if (arrived.ordinal() >= targetState.ordinal()) {
                    if (arrived.isRunning()) {
                        // The address uses the session-manager name as host part together with the
                        // port given by the caller.
                        return new AwaitResult(Optional.of(new ListenUri(sessionName, servicePort)), fromIndex);
                    }
                    // targetState is a non-running state (e.g. FINISHED) and was reached — non-throwing return
                    if (!targetState.isRunning() && arrived == targetState) return new AwaitResult(Optional.empty(), fromIndex);
                    // A failure raised here carries the event's data text, or nothing when there
                    // is none.
                    String msg = event.data() != null ? event.data() : "";
                    throw new ServiceException(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(),
                            "Session " + sessionId + " failed to start: " + msg);
                }
            }
            // No terminal event in this window — loop back and poll again with an updated fromIndex.
        }
    }

    /**
     * Never throws. No mapping gives UNKNOWN without any HTTP call, HTTP 404 gives TERMINATED, and
     * any other failure gives UNKNOWN.
     */
    private SessionStatusInfo fetchStatusInfo(String sessionId) {
        try {
            Optional<SessionNameMapping> mapping = sessionNameMappingDao.findBySessionId(sessionId);
            if (mapping.isEmpty()) {
                return new SessionStatusInfo(sessionId, SessionState.UNKNOWN, null, null);
            }
            URI uri = buildUri("/sessions/{name}/info", mapping.get().getSessionName());
            SessionResponse response = exchange(uri, HttpMethod.GET, null, SessionResponse.class);
            // The remote state string is translated by mapStateString, so null or unrecognized
            // values also end as UNKNOWN.
            return new SessionStatusInfo(sessionId, mapStateString(response.state()), null, null);
        } catch (SessionManagerException e) {
            if (e.getHttpStatus() == 404) {
                logger.debug("Session {} no longer exists at SessionManager (404)", sessionId);
                return new SessionStatusInfo(sessionId, SessionState.TERMINATED, null, null);
            }
            logger.warn("Failed to get status for session {}: HTTP {}", sessionId, e.getHttpStatus());
            return new SessionStatusInfo(sessionId, SessionState.UNKNOWN, null, null);
        } catch (Exception e) {
            logger.warn("Failed to get status for session {}", sessionId, e);
            return new SessionStatusInfo(sessionId, SessionState.UNKNOWN, null, null);
        }
    }

    /**
     * Long-polls for state-change events starting at fromIndex; a null body becomes an empty list.
     */
    private SessionEventList fetchEvents(String sessionName, int fromIndex, long waitMs) {
        // The wait is truncated to whole seconds with a floor of one, e.g. 2500 ms becomes 2 s and
        // 400 ms becomes 1 s. A final poll can therefore run slightly past the awaitState
        // deadline.
        long waitSeconds = Math.max(1, waitMs / 1000);
        URI uri = UriComponentsBuilder
                .fromUriString(buildBaseUrl() + "/sessions/{name}/events")
                .queryParam("kind_in", STATE_CHANGE_EVENTS)
                .queryParam("from_index", fromIndex)
                .queryParam("wait_for", waitSeconds + " seconds")
                .buildAndExpand(sessionName)
                .toUri();
        logger.debug("fetchEvents {} fromIndex={} requested={}ms wait_for={}s", sessionName, fromIndex, waitMs, waitSeconds);
        long t0 = System.currentTimeMillis();
        SessionEventList result = exchange(uri, HttpMethod.GET, null, SessionEventList.class);
        int eventCount = result != null ? result.sessionEvents().size() : 0;
        logger.info("fetchEvents {} fromIndex={} actual={}ms events={}", sessionName, fromIndex,
                System.currentTimeMillis() - t0, eventCount);
        return result != null ? result : new SessionEventList(0, Collections.emptyList());
    }

    /**
     * Sends JSON with the ticket cookie and returns the deserialized body, which may be null.
     */
    private <T> T exchange(URI uri, HttpMethod method, Object body, Class<T> responseType) {
        HttpEntity<Object> entity = new HttpEntity<>(body, buildHeaders());
        return restTemplate.exchange(uri, method, entity, responseType).getBody();
    }

    /**
     * Same as the typed exchange, but any response body is discarded.
     */
    private void exchange(URI uri, HttpMethod method, Object body) {
        HttpEntity<Object> entity = new HttpEntity<>(body, buildHeaders());
        restTemplate.exchange(uri, method, entity, Void.class);
    }

    private HttpHeaders buildHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // A failure to serialize or read the ticket is only logged, and the request is then sent
        // without the cookie.
        try {
            String ticket = TicketSupport.toBas64Json(ExecutionContextManager.getContext().getTicket());
            headers.add("Cookie", PRO_COOKIE_NAME + "=" + ticket);
        } catch (Exception e) {
            logger.warn("Could not attach PRO ticket cookie for SessionManager request", e);
        }
        return headers;
    }

    /**
     * The session name fills the single template variable and is URI-encoded by the builder.
     */
    private URI buildUri(String pathTemplate, String sessionName) {
        return UriComponentsBuilder
                .fromUriString(buildBaseUrl() + pathTemplate)
                .buildAndExpand(sessionName)
                .toUri();
    }

    /**
     * Strict counterpart to resolveToSessionName: a missing mapping throws instead of passing the
     * input through.
     */
    private String lookupSessionName(String sessionId) throws ServiceException {
        try {
            return sessionNameMappingDao.findBySessionId(sessionId)
                    .orElseThrow(() -> new ServiceException(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(),
                            "No SessionManager name found for session " + sessionId))
                    .getSessionName();
        } catch (ServiceException e) {
            // Rethrown as is so the "no name found" exception is not wrapped a second time by the
            // generic handler below.
            throw e;
        } catch (Exception e) {
            throw new ServiceException(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(),
                    "Failed to look up session name for " + sessionId, e);
        }
    }

    /**
     * Returns null for kinds outside the table, which both poll loops skip. The three active kinds
     * all collapse to RUNNING.
     */
    private static SessionState mapEventKindToState(String kind) {
        return switch (kind) {
            case "queued"                       -> SessionState.QUEUED;
            case "launching"                   -> SessionState.PROCESSING;
            case "running", "solving", "idle"  -> SessionState.RUNNING;
            case "closing"                     -> SessionState.STOPPING;
            case "finished"                    -> SessionState.FINISHED;
            case "terminated"                  -> SessionState.TERMINATED;
            case "timedout"                    -> SessionState.TIMED_OUT;
            case "crashed"                     -> SessionState.CRASHED;
            default                            -> null;
        };
    }

    /**
     * Same table as mapEventKindToState, but null and unrecognized values give UNKNOWN instead of
     * null, so status entries always carry a state.
     */
    private static SessionState mapStateString(String state) {
        if (state == null) return SessionState.UNKNOWN;
        return switch (state) {
            case "queued"   -> SessionState.QUEUED;
            case "launching"-> SessionState.PROCESSING;
            case "running", "solving", "idle" -> SessionState.RUNNING;
            case "closing"  -> SessionState.STOPPING;
            case "finished" -> SessionState.FINISHED;
            case "terminated" -> SessionState.TERMINATED;
            case "timedout" -> SessionState.TIMED_OUT;
            case "crashed"  -> SessionState.CRASHED;
            default         -> SessionState.UNKNOWN;
        };
    }
}
