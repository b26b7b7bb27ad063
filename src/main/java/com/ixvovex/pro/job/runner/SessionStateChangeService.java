/*
 * Starts, finishes, terminates and queries sessions by sending request objects through one JMS
 * template, and learns the outcome from state callbacks delivered through the shared
 * SessionCallbackHandler. Each start method turns its arguments into a SessionStartParams value.
 * sendStartSessionRequest then either sends it and returns at once, or registers a temporary
 * listener, sends, and blocks on a latch until a callback reaches the awaited state or the timeout
 * expires. Status queries follow the same pattern with one listener per session and a single
 * shared wait. Lease launching and state setting do nothing useful under this profile, and the id
 * and name lookups return their input.
 */
package com.ixvovex.pro.job.runner;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.exceptions.SessionAcquireTimeoutException;
import com.ixvovex.pro.job.command.SessionCommandBuilder;
import com.ixvovex.pro.job.runner.entities.IxvovexSessionAttributes;
import com.ixvovex.pro.job.runner.entities.FinishSessionRequest;
import com.ixvovex.pro.job.runner.entities.ListenUri;
import com.ixvovex.pro.job.runner.entities.SessionCallback;
import com.ixvovex.pro.job.runner.entities.SessionStateChangeRequest;
import com.ixvovex.pro.job.runner.entities.SessionStatusRequest;
import com.ixvovex.pro.job.runner.entities.StartSessionRequest;
import com.ixvovex.pro.job.runner.entities.TerminateSessionRequest;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Component;

@Component
@Profile("!CLOUD")
public class SessionStateChangeService implements ISessionCommandGateway {

	@InjectLogger
	private Logger logger;

	/**
	 * Every request from this class goes to this template's default destination, which is also the
	 * name logged on each send.
	 */
	@Inject
	private JmsTemplate sessionStateChangeRequestJmsTemplate;

	@Inject
	private SessionCommandBuilder sessionCommandBuilder;

	/**
	 * Shared source of session callbacks. Listeners added here must be removed again by whoever
	 * added them, which is why the methods below use finally blocks.
	 */
	@Inject
	private SessionCallbackHandler sessionCallbackHandler;

	// -------------------------------------------------------------------------
	// Core start API (ISessionCommandGateway)
	// -------------------------------------------------------------------------

	@Override
	public void startSolverSession(PROAuthenticationUser user, PROSessionRequest session,
			PROPublishingProject project,
			long timeout, String sessionCallbackURL, int idleSessionTimeout) throws ServiceException {
		// Fire-and-forget: waitForState stays null, so the empty Optional returned is ignored.
		sendStartSessionRequest(SessionStartParams.forSolverSession(user, session, project, timeout,
				sessionCallbackURL, idleSessionTimeout, SessionType.SOLVER));
	}

	@Override
	public ListenUri startRESTSession(PROAuthenticationUser user, PROSessionRequest session,
			PROPublishingProject project,
			long timeout, String sessionCallbackURL, int idleSessionTimeout, long stateChangeTimeout) throws ServiceException {
		// Blocks until RUNNING or a later state arrives, or stateChangeTimeout elapses. An empty
		// result becomes a ServiceException here.
		return sendStartSessionRequest(SessionStartParams.forSolverSession(user, session, project, timeout,
				sessionCallbackURL, idleSessionTimeout, SessionType.REST).waitingForRunning(stateChangeTimeout))
				.orElseThrow(() -> new ServiceException(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(),
						"Session did not return a listen URI"));
	}

	@Override
	public void startVerifySession(PROAuthenticationUser user, PROSessionRequest session,
			PROPublishingProject project,
			long timeout, long stateChangeTimeout) throws ServiceException {
		// As the cloud gateway does, the end that released the wait is then handed to the generic
		// listeners, which record it unless the session program has recorded its end itself.
		AtomicReference<SessionCallback> end = new AtomicReference<>();
		// Each callback delivered to this listener overwrites the reference, so it ends up holding
		// the most recent callback it saw.
		SessionCallbackListener keepEnd = end::set;
		try {
			// The persistent listener is added inside sendStartSessionRequest before the JMS send,
			// so a finish that arrives while the wait is still running is captured.
			sendStartSessionRequest(SessionStartParams.forSolverSession(user, session, project, timeout,
					"", 0, SessionType.VERIFY).withPersistentListener(keepEnd).waitingFor(SessionState.FINISHED, stateChangeTimeout));
		} finally {
			// Runs on success and on failure, so keepEnd never outlives this call.
			sessionCallbackHandler.removeListener(session.getId(), keepEnd);
		}
		// Reached only when the wait returned without an exception.
		sessionCallbackHandler.dispatchCallback(end.get());
	}

	@Override
	public ListenUri startDataSession(String sessionId, PROPublishingProject project,
			PROAuthenticationUser user, String seatId) throws ServiceException {
		// The no-argument waitingForRunning uses 3 * 60 * 1000 = 180000 ms as the wait timeout.
		return sendStartSessionRequest(SessionStartParams.forDataSession(sessionId, project, user,
				seatId).waitingForRunning())
				.orElseThrow(() -> new ServiceException(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(),
						"Session did not return a listen URI"));
	}

	@Override
	public ListenUri startExternalService(String sessionId, String serviceName,
			List<String> parameters, String dockerImageName, String dockerImageVersion,
			int listenPort, long maxRuntimeMs) throws ServiceException {
		// Builds the image reference as name, colon, version; for example "solver" and "2.1" give
		// "solver:2.1".
		return sendStartSessionRequest(SessionStartParams.forLaunchContainer(sessionId, serviceName, parameters,
				dockerImageName + ":" + dockerImageVersion, listenPort,maxRuntimeMs).waitingForRunning())
				.orElseThrow(() -> new ServiceException(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(),
						"Session did not return a listen URI"));
	}

	private Optional<ListenUri> sendStartSessionRequest(SessionStartParams params)
			throws ServiceException {
		// Added before either branch so it is already attached when the start message goes out.
		if (params.persistentListener != null) {
			sessionCallbackHandler.addListener(params.sessionId, params.persistentListener);
		}

		// No awaited state means nothing to wait for, so the call returns an empty Optional and
		// there is never a listen URI.
		if (params.waitForState == null) {
			sendJmsMessage(params);
			return Optional.empty();
		}

		// On success the persistent listener stays registered, and the caller is responsible for
		// removing it.
		try {
			return awaitState(params);
		} catch (ServiceException e) {
			// A failed wait, including a timeout or an interrupt converted by awaitState, detaches
			// the persistent listener before the exception is rethrown.
			if (params.persistentListener != null) {
				sessionCallbackHandler.removeListener(params.sessionId, params.persistentListener);
			}
			throw e;
		}
	}

	private void sendJmsMessage(SessionStartParams params) throws ServiceException {
		// SOLVER, REST and VERIFY share one builder, which reads the user, session and project
		// fields. The other types each use their own builder.
		switch (params.sessionType) {
		case SOLVER:
		case REST:
		case VERIFY:
			send(buildSolverSessionRequest(params));
			break;
		case WEBUI:
			send(buildDataSessionRequest(params));
			break;
		case EXTERNAL_SERVICE:
			send(buildLaunchContainerRequest(params));
			break;
		case LEASE:
			send(buildLeaseSessionRequest(params));
			break;
		default:
			throw new IllegalArgumentException("Unsupported session type: " + params.sessionType);
		}
	}

	private Optional<ListenUri> awaitState(SessionStartParams params)
			throws ServiceException {
		String sessionId = params.sessionId;
		AtomicBoolean reached = new AtomicBoolean(false);
		AtomicReference<ListenUri> uriRef = new AtomicReference<>();
		AtomicReference<String> failMsg = new AtomicReference<>("");
		CountDownLatch latch = new CountDownLatch(1);

		// Registered before sendJmsMessage so that a callback arriving right after the send is not
		// lost. The callback may arrive on another thread, which is why results pass through
		// atomics and a latch.
		SessionCallbackListener cbl = sessionCallbackHandler.addListener(sessionId, cb -> {
			SessionState arrived = cb.getState();
			// Compares enum positions: a callback whose state is ordered before the awaited one is
			// ignored, while the awaited state or any later one ends the wait. If that state is
			// not a running state, the wait ends as a failure and its message is kept.
			if (arrived.ordinal() >= params.waitForState.ordinal()) {
				if (arrived.isRunning()) {
					uriRef.set(cb.getListenUri());
					reached.set(true);
				} else {
					failMsg.set(cb.getMessage() != null ? cb.getMessage() : "");
				}
				latch.countDown();
			}
		});

		try {
			sendJmsMessage(params);

			// await returns false when waitTimeoutMs elapses before the latch reaches zero.
			boolean done = latch.await(params.waitTimeoutMs, TimeUnit.MILLISECONDS);
			if (!done) {
				throw new SessionAcquireTimeoutException(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(),
						"Session " + sessionId + " did not reach state " + params.waitForState + " within "
								+ params.waitTimeoutMs + "ms");
			}
			// When waiting for a running state, a later non-running callback such as a failure
			// releases the latch without setting reached, and the call throws with that callback's
			// message.
			if (params.waitForState.isRunning() && !reached.get()) {
				throw new ServiceException(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(),
						"Session " + sessionId + " failed to start: " + failMsg.get());
			}

			// If the awaited state is not a running state, reaching it or a later state returns an
			// empty Optional rather than throwing.
			return reached.get() ? Optional.of(uriRef.get()) : Optional.empty();

		} catch (InterruptedException e) {
			// Restores the interrupt flag before converting the interrupt into a ServiceException.
			Thread.currentThread().interrupt();
			throw new ServiceException(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(),
					"Thread interrupted while waiting for session " + sessionId, e);
		} finally {
			// Removes the temporary listener on every exit path, so callbacks after this call
			// never touch these locals.
			sessionCallbackHandler.removeListener(sessionId, cbl);
		}
	}

	@Override
	public void sendSessionFinishRequest(String sessionId) throws ServiceException {
		// The finish request carries only the session id.
		FinishSessionRequest request = new FinishSessionRequest();
		request.setSessionId(sessionId);
		send(request);
	}

	@Override
	public void sendSetSessionStateRequest(String sessionId, String toState, String message)
			throws ServiceException {
		// Not supported in on-premise mode
	}

	@Override
	public void sendSessionTerminateRequest(String sessionId) throws ServiceException {
		// Delegates with skipLookup set to false.
		sendSessionTerminateRequest(sessionId, false);
	}

	@Override
	public void sendSessionTerminateRequest(String sessionId, boolean skipLookup) throws ServiceException {
		// The request built here is the same whether skipLookup is true or false.
		TerminateSessionRequest request = new TerminateSessionRequest();
		request.setSessionId(sessionId);
		send(request);
	}

	// --- Lease API ---
	@Override
	public String launchLeaseSession(String webuiSessionName, long acquireTimeoutMs,
			long leaseDurationMs, String description) throws ServiceException {
		throw new UnsupportedOperationException("launchLeaseSession is only supported in the cloud profile");
	}

	@Override
	public LeaseStateChange awaitLeaseStateChange(String leaseSessionName, int currentCheckpointIndex,
			long maxWaitMs) throws ServiceException {
		throw new UnsupportedOperationException("awaitLeaseStateChange is only supported in the cloud profile");
	}

	private StartSessionRequest buildSolverSessionRequest(SessionStartParams p)
			throws ServiceException {
		final StartSessionRequest request = new StartSessionRequest();
		request.setSessionId(p.sessionId);
		request.setParameters(sessionCommandBuilder.buildStartSolverSessionCommand(p.user,
				p.session,
				p.project,
				p.sessionCallbackURL,
				p.idleSessionTimeout,
				p.sessionType));
		request.setPriority(p.priority);
		request.setScheduledAt(p.scheduledAt);
		request.setTimeout(p.timeoutMs);
		request.setSessionType(p.sessionType);
		// The account id comes from the current execution context, so this must run on a thread
		// where that context is set.
		request.setAccountId(ExecutionContextManager.getContext().getAccountId());
		// Reads the license name from the session entity. forSolverSession always supplies the
		// session, because it already calls session.getId().
		request.setAttributes(sessionCommandBuilder.buildAttributes(p.project, p.session.getLicenseName(),
				p.sessionType));
		return request;
	}

	private StartSessionRequest buildDataSessionRequest(SessionStartParams p)
			throws ServiceException {
		final StartSessionRequest request = new StartSessionRequest();
		request.setSessionId(p.sessionId);
		request.setParameters(sessionCommandBuilder.buildStartDataSessionCommand(p.sessionId, p.project, p.user,
				p.seatId));
		request.setPriority(p.priority);
		request.setScheduledAt(p.scheduledAt);
		request.setTimeout(p.timeoutMs);
		request.setSessionType(SessionType.WEBUI);
		request.setAccountId(ExecutionContextManager.getContext().getAccountId());
		// Attributes for data sessions depend only on the project and the WEBUI type.
		request.setAttributes(sessionCommandBuilder.buildAttributes(p.project, SessionType.WEBUI));
		return request;
	}

	private StartSessionRequest buildLeaseSessionRequest(SessionStartParams p) {
		final StartSessionRequest request = new StartSessionRequest();
		request.setSessionId(p.sessionId);
		request.setSessionType(SessionType.LEASE);
		request.setAccountId(ExecutionContextManager.getContext().getAccountId());
		request.setTimeout(p.timeoutMs);
		request.setPriority(p.priority);
		request.setScheduledAt(p.scheduledAt);
		// Lease requests carry no command parameters, and their only attribute is a fixed
		// "Default" worker profile.
		request.setParameters(Collections.<String>emptyList());
		request.setAttributes(Collections.singletonMap(IxvovexSessionAttributes.WORKER_PROFILE.name(), "Default"));
		return request;
	}

	private void send(SessionStateChangeRequest request) {
		// Logs the request and its destination before the send.
		logger.info("Sending {} to {}", request, sessionStateChangeRequestJmsTemplate.getDefaultDestinationName());
		sessionStateChangeRequestJmsTemplate.convertAndSend(request);
	}

	// -------------------------------------------------------------------------
	// Session status
	// -------------------------------------------------------------------------

	@Override
	public List<SessionStatusInfo> getSessionStatusInfo(SessionType sessionType, List<String> sessionIds)
			throws ServiceException {
		// Returns early for an empty list, so no listener is added and no request is sent.
		if (sessionIds.isEmpty()) {
			return Collections.emptyList();
		}

		// These collections are concurrent because callbacks fill them from other threads while
		// this thread waits. The latch counts down once per id that answers.
		Map<String, SessionStatusInfo> results = new ConcurrentHashMap<>();
		Set<String> responded = ConcurrentHashMap.newKeySet();
		CountDownLatch latch = new CountDownLatch(sessionIds.size());

		Map<String, SessionCallbackListener> listeners = new LinkedHashMap<>();
		for (String sessionId : sessionIds) {
			SessionCallbackListener cbl = sessionCallbackHandler.addListener(sessionId, cb -> {
				// Only the first callback for an id is recorded and counted, so repeated callbacks
				// for one session cannot release the latch early.
				if (responded.add(sessionId)) {
					results.put(sessionId, new SessionStatusInfo(
							cb.getSessionId(), cb.getState(), cb.getListenUri(), cb.getMessage()));
					latch.countDown();
				}
			});
			listeners.put(sessionId, cbl);
			// The listener is already in place before the status request for that id is sent.
			requestSessionStatus(sessionId, sessionType);
		}

		try {
			// One shared 5-second wait covers all ids. The boolean result is ignored, so a timeout
			// simply leaves the missing ids without an answer.
			latch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// An interrupt restores the flag and returns the answers collected so far instead of
			// throwing.
			Thread.currentThread().interrupt();
		} finally {
			listeners.forEach((id, cbl) -> sessionCallbackHandler.removeListener(id, cbl));
		}

		// Output follows the input order. For example, ids [a, b] where only b answered give [a as
		// UNKNOWN with null URI and message, b's reported status].
		return sessionIds.stream()
				.map(id -> results.getOrDefault(id,
						new SessionStatusInfo(id, SessionState.UNKNOWN, null, null)))
				.toList();
	}

	private void requestSessionStatus(String sessionId, SessionType sessionType) {
		SessionStatusRequest request = new SessionStatusRequest(sessionType, ExecutionContextManager.getContext().getAccountId());
		request.setSessionId(sessionId);
		send(request);
	}

	// -------------------------------------------------------------------------
	// Not supported in on-premise mode
	// -------------------------------------------------------------------------

	@Override
	public List<SmSolveSessionInfo> listSmSolveSessions(String appName, String appVersion, Instant createdAfter) {
		// Always returns an empty list here.
		return Collections.emptyList();
	}

	@Override
	public String resolveToSessionId(String sessionIdOrName) {
		// Returns its input unchanged, so ids and names resolve to the same string.
		return sessionIdOrName;
	}

	@Override
	public String resolveToSessionName(String sessionIdOrName) {
		// Mirrors resolveToSessionId: the input is returned as is.
		return sessionIdOrName;
	}

	private StartSessionRequest buildLaunchContainerRequest(SessionStartParams p) {
		final StartSessionRequest request = new StartSessionRequest();
		request.setSessionId(p.sessionId);
		// Container parameters are passed through exactly as the caller gave them, with no command
		// builder involved.
		request.setParameters(p.parameters);
		request.setPriority(p.priority);
		request.setScheduledAt(p.scheduledAt);
		request.setTimeout(p.timeoutMs);
		request.setSessionType(SessionType.EXTERNAL_SERVICE);
		request.setAccountId(ExecutionContextManager.getContext().getAccountId());
		Map<String, String> attributes = new HashMap<>();
		attributes.put(IxvovexSessionAttributes.DOCKER_IMAGE.name(), p.dockerImageName);
		// The port is stored as its decimal string, so 8080 becomes "8080".
		attributes.put(IxvovexSessionAttributes.DOCKER_PORT.name(), "" + p.listenPort);
		attributes.put(IxvovexSessionAttributes.SERVICE_ID.name(), "" + p.serviceName);
		request.setAttributes(attributes);
		return request;
	}
}
