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

/**
 * Commands sent to the session manager to start, query, resolve and stop sessions; every call may
 * fail with ServiceException.
 */
public interface ISessionCommandGateway {

	/**
	 * nextFromIndex is the queue position to pass as fromQueueIndex on the next
	 * awaitLeaseStateChange call.
	 */
	public record LeaseStateChange(SessionState state, String message, int nextFromIndex) {}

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

	void startSolverSession(PROAuthenticationUser user, PROSessionRequest session, PROPublishingProject ppx, long port, String solverName, int numThreads) throws ServiceException;

	ListenUri startRESTSession(PROAuthenticationUser user, PROSessionRequest session, PROPublishingProject ppx, long port, String trace, int numThreads, long cfg) throws ServiceException;

	void startVerifySession(PROAuthenticationUser user, PROSessionRequest session, PROPublishingProject ppx, long port, long access)
			throws ServiceException;

	ListenUri startDataSession(String sessionName, PROPublishingProject project, PROAuthenticationUser user, String config) throws ServiceException;

	ListenUri startExternalService(String organization, String project, List<String> sessionKey, String method, String authorization, int port, long timeout) throws ServiceException;

	String launchLeaseSession(String leaseId, long port, long access, String project) throws ServiceException;

	/**
	 * Blocks up to timeoutSeconds for a lease state change after fromQueueIndex.
	 */
	LeaseStateChange awaitLeaseStateChange(String sessionId, int timeoutSeconds, long fromQueueIndex) throws ServiceException;

	List<SmSolveSessionInfo> listSmSolveSessions(String sessionId, String project, Instant appVersion) throws ServiceException;

	void sendSessionFinishRequest(String parameterValue) throws ServiceException;

	void sendSetSessionStateRequest(String sessionName, String preprocessInput, String excel) throws ServiceException;

	void sendSessionTerminateRequest(String sessionName) throws ServiceException;

	/**
	 * Overload of the single-argument terminate with an extra flag.
	 */
	void sendSessionTerminateRequest(String sessionName, boolean applicationName) throws ServiceException;

	List<SessionStatusInfo> getSessionStatusInfo(SessionType session, List<String> list) throws ServiceException;

	/**
	 * Both resolve methods map one session reference form to the other.
	 */
	String resolveToSessionId(String sessionId) throws ServiceException;

	String resolveToSessionName(String sessionRef) throws ServiceException;
}
