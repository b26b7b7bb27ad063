/*
 * Logs a runner failure at error level, then packs the session id, account, session type and
 * message into a SessionCallback set to ERROR. It passes that callback to the injected
 * SessionCallbackService, which does the sending.
 */
package com.ixvovex.pro.job.runner.service;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.job.runner.entities.SessionCallback;

import jakarta.inject.Inject;

import org.slf4j.Logger;

public class FailureMessageServiceLocal implements FailureMessageService {

	@InjectLogger
	private Logger logger;

	@Inject
	private SessionCallbackService sessionCallbackService;

	@Override
	public void sendFailure(String sessionId, Long accountId, SessionType sessionType, String message) {
		logger.error("Session {} failed: {}", sessionId, message);
		SessionCallback callback = new SessionCallback();
		callback.setSessionId(sessionId);
		// The account id of the failed session goes out as the callback's client id.
		callback.setClientId(accountId);
		callback.setSessionType(sessionType);
		callback.setState(SessionState.ERROR);
		callback.setMessage(message);
		sessionCallbackService.send(callback);
	}
}
