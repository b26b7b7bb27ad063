/*
 * Gateway for commands sent to the session backend: starting several kinds of session, launching
 * and watching leases, listing sessions, reading status, resolving ids and names, and asking for
 * finish, a state change or termination. Every operation can fail with ServiceException. Lease
 * watching is incremental: the nextFromIndex in each LeaseStateChange is fed back as fromIndex on
 * the next await call, so changes already seen are not returned again. ListenPortService holds an
 * instance and asks it to terminate a session whose launch failed.
 */
package com.ixvovex.pro.job.runner;

import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.job.runner.entities.ListenUri;

import java.time.Instant;
import java.util.List;

public interface ISessionCommandGateway {

	/**
	 * nextFromIndex is the queue position to pass as fromIndex on the next
	 * awaitLeaseStateChange call.
	 */
	public record LeaseStateChange(SessionState state, String message, int nextFromIndex) {}

	/**
	 * All fields, including state and createdAt, are carried as plain strings, so callers parse or
	 * compare them themselves.
	 */
	public record SmSolveSessionInfo(
		String name,
		String customUid,
		String appName,
		String appVersion,
		String userName,
		String environmentName,
		String description,
		String state,
		String createdAt,
		String clientMetadata
	) {}

	void startSolverSession(PROAuthenticationUser user, PROSessionRequest session, PROPublishingProject project, long timeoutMs, String callbackURL, int idleTimeout) throws ServiceException;

	/**
	 * Unlike the solver and verify starts, the REST, data and external-service starts return a
	 * ListenUri giving the address the new process will listen on.
	 */
	ListenUri startRESTSession(PROAuthenticationUser user, PROSessionRequest session, PROPublishingProject project, long timeoutMs, String callbackURL, int idleTimeout, long stateChangeTimeoutMs) throws ServiceException;

	void startVerifySession(PROAuthenticationUser user, PROSessionRequest session, PROPublishingProject project, long timeoutMs, long stateChangeTimeoutMs)
			throws ServiceException;

	ListenUri startDataSession(String sessionId, PROPublishingProject project, PROAuthenticationUser user, String seatId) throws ServiceException;

	ListenUri startExternalService(String sessionId, String serviceName, List<String> parameters, String dockerImageName, String dockerImageVersion, int listenPort, long maxRuntimeMs) throws ServiceException;

	String launchLeaseSession(String webuiSessionName, long acquireTimeoutMs, long leaseDurationMs, String description) throws ServiceException;

	/**
	 * Blocks up to waitMs for a lease state change after fromIndex.
	 */
	LeaseStateChange awaitLeaseStateChange(String leaseSessionName, int fromIndex, long waitMs) throws ServiceException;

	List<SmSolveSessionInfo> listSmSolveSessions(String appName, String appVersion, Instant createdAfter) throws ServiceException;

	void sendSessionFinishRequest(String sessionId) throws ServiceException;

	void sendSetSessionStateRequest(String sessionId, String state, String reason) throws ServiceException;

	void sendSessionTerminateRequest(String sessionId) throws ServiceException;

	/**
	 * The one-argument overload is the one ListenPortService calls after a failed launch.
	 */
	void sendSessionTerminateRequest(String sessionId, boolean skipLookup) throws ServiceException;

	List<SessionStatusInfo> getSessionStatusInfo(SessionType sessionType, List<String> sessionIds) throws ServiceException;

	String resolveToSessionId(String sessionIdOrName) throws ServiceException;

	String resolveToSessionName(String sessionIdOrName) throws ServiceException;
}
