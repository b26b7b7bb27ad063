package com.ixvovex.pro.job.runner;

import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Internal class holding all parameters to start a session and optionally wait for a specific state.
 * Built via static factory methods, optionally refined with {@link #waitingFor}.
 */
public final class SessionStartParams {

	/**
	 * The fields are package-private and read directly by the gateway. Which groups are filled
	 * depends on the factory method used; the rest stay null or zero.
	 */
	final SessionType sessionType;
	final String sessionId;
	final long timeoutMs;
	final int priority;
	final Date scheduledAt;

	// --- solver/REST/verify specific ---
	final PROAuthenticationUser user;
	final PROSessionRequest session;
	final PROPublishingProject project;
	final String sessionCallbackURL;
	final int idleSessionTimeout;

	// --- data (webui) specific ---
	final String seatId;

	// --- container launch specific (EXTERNAL_SERVICE) ---
	final String serviceName;
	/**
	 * This is never null from the factories, since non-container sessions get an empty list. For
	 * containers it is whatever list the caller passed.
	 */
	final List<String> parameters;
	final String dockerImageName;
	final int listenPort;

	// --- wait-for-state (null = fire-and-forget) ---
	final SessionState waitForState;
	/**
	 * This is only used when waitForState is non-null, and it is 0 until waitingFor sets it.
	 */
	final long waitTimeoutMs;

	/**
	 * Optional persistent listener to keep attached to the callback handler for the duration of the
	 * session. Registered before the start request is sent (so no state-change messages are missed);
	 * only removed again when waiting for the requested state fails.
	 */
	final SessionCallbackListener persistentListener;

	/**
	 * All construction goes through the factories and the with- and waiting- copy methods. Each
	 * copy rebuilds every field, so a new field must be added to all of them.
	 */
	private SessionStartParams(SessionType sessionType, String sessionId, long timeoutMs, int priority,
			Date scheduledAt, PROAuthenticationUser user, PROSessionRequest session,
			PROPublishingProject project, String sessionCallbackURL, int idleSessionTimeout,
			String seatId, String serviceName, List<String> parameters,
			String dockerImageName, int listenPort, SessionState waitForState, long waitTimeoutMs,
			SessionCallbackListener persistentListener) {
		this.sessionType = sessionType;
		this.sessionId = sessionId;
		this.timeoutMs = timeoutMs;
		this.priority = priority;
		this.scheduledAt = scheduledAt;
		this.user = user;
		this.session = session;
		this.project = project;
		this.sessionCallbackURL = sessionCallbackURL;
		this.idleSessionTimeout = idleSessionTimeout;
		this.seatId = seatId;
		this.serviceName = serviceName;
		this.parameters = parameters;
		this.dockerImageName = dockerImageName;
		this.listenPort = listenPort;
		this.waitForState = waitForState;
		this.waitTimeoutMs = waitTimeoutMs;
		this.persistentListener = persistentListener;
	}

	/**
	 * Create params to launch a solver, REST, or verify session.
	 * Priority is derived from session: {@code session.getPriority() + session.getPriorityAdjustment()}.
	 * Scheduled time is taken from {@code session.getScheduledAt()}.
	 */
	public static SessionStartParams forSolverSession(PROAuthenticationUser user, PROSessionRequest session,
			PROPublishingProject project, long timeoutMs, String sessionCallbackURL,
			int idleSessionTimeout, SessionType sessionType) {
		// Solver sessions use the effective priority from the request. For example, priority 5
		// with adjustment -2 gives 2. Neither value is range-checked, and an int overflow would
		// wrap.
		return new SessionStartParams(sessionType, session.getId(), timeoutMs,
				session.getPriority() + session.getPriorityAdjustment(), session.getScheduledAt(),
				user, session, project, sessionCallbackURL, idleSessionTimeout,
				null, null, Collections.emptyList(), null, 0, null, 0, null);
	}

	/**
	 * Create params to launch a web UI / data session. Timeout -1, priority 0, scheduled at epoch 0.
	 */
	public static SessionStartParams forDataSession(String sessionId, PROPublishingProject project,
			PROAuthenticationUser user, String seatId) {
		// Data sessions use timeout -1, priority 0, and a scheduled time of epoch 0 (new Date(0)).
		// The callback URL is empty, not null.
		return new SessionStartParams(SessionType.WEBUI, sessionId, -1, 0, new Date(0),
				user, null, project, "", 0,
				seatId, null, Collections.emptyList(), null, 0, null, 0, null);
	}

	/**
	 * Create params to launch a lease. Priority and scheduled time are provided explicitly.
	 */
	public static SessionStartParams forLeaseSession(String sessionId,
			long timeoutMs,
			int priority,
			Date scheduledAt) {
		return new SessionStartParams(SessionType.LEASE, sessionId, timeoutMs, priority,
				scheduledAt, null, null, null, null, 0,
				null, null, Collections.emptyList(), null, 0, null, 0, null);
	}

	/**
	 * Create params to launch a generic (container-based) session. The timeout is the maximum runtime,
	 * priority 0, scheduled at epoch 0.
	 */
	public static SessionStartParams forLaunchContainer(String sessionId,
			String serviceName,
			List<String> parameters,
			String dockerImageName,
			int listenPort, long maxRuntimeMs) {
		return new SessionStartParams(SessionType.EXTERNAL_SERVICE,
				sessionId,
				maxRuntimeMs,
				0,
				new Date(0),
				null,
				null,
				null,
				null,
				0,
				null,
				serviceName,
				parameters,
				dockerImageName, listenPort,
				null,
				0,
				null);
	}

	/**
	 * Return a copy of these params that waits for the given state before returning.
	 *
	 * @param state               the state to wait for
	 * @param stateChangeTimeout  timeout in milliseconds for waiting
	 */
	public SessionStartParams waitingFor(SessionState state, long stateChangeTimeout) {
		// Every field except the wait state and timeout is carried over, including any persistent
		// listener already set. Calling this again replaces the earlier wait settings.
		return new SessionStartParams(sessionType, sessionId, timeoutMs, priority, scheduledAt,
				user, session, project, sessionCallbackURL, idleSessionTimeout,
				seatId, serviceName, parameters, dockerImageName, listenPort,
				state, stateChangeTimeout, persistentListener);
	}

	/**
	 * Return a copy of these params with a persistent listener attached.
	 * The listener is registered before the start request is sent to avoid missing early state changes.
	 */
	public SessionStartParams withPersistentListener(SessionCallbackListener listener) {
		// The wait settings are kept, so the wait and listener calls can be chained in either
		// order.
		return new SessionStartParams(sessionType, sessionId, timeoutMs, priority, scheduledAt,
				user, session, project, sessionCallbackURL, idleSessionTimeout,
				seatId, serviceName, parameters, dockerImageName, listenPort,
				waitForState, waitTimeoutMs, listener);
	}

	/**
	 * Return a copy of these params that waits for RUNNING state.
	 * Convenience for `waitingFor(SessionState.RUNNING)`.
	 *
	 * @param stateChangeTimeout  timeout in milliseconds for waiting
	 */
	public SessionStartParams waitingForRunning(long stateChangeTimeout) {
		return waitingFor(SessionState.RUNNING, stateChangeTimeout);
	}

	/**
	 * Return a copy of these params that waits for RUNNING state with a default timeout of 3 minutes.
	 * Convenience for `waitingFor(SessionState.RUNNING)`.
	 */
	public SessionStartParams waitingForRunning() {
		// The default wait is 3 * 60 * 1000 = 180000 ms, which is 3 minutes.
		return waitingForRunning(3 * 60 * 1000);
	}
}
