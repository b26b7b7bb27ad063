/*
 * Takes each request from the queue and dispatches it by its concrete type to the process service;
 * for a status request it builds a callback and publishes it. Any runtime failure while handling
 * is logged and turned into a failure message, so it does not propagate out of the handler.
 */
package com.ixvovex.pro.job.runner.handler;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.job.runner.entities.FinishSessionRequest;
import com.ixvovex.pro.job.runner.entities.SessionCallback;
import com.ixvovex.pro.job.runner.entities.SessionStateChangeRequest;
import com.ixvovex.pro.job.runner.entities.SessionStatusRequest;
import com.ixvovex.pro.job.runner.entities.StartSessionRequest;
import com.ixvovex.pro.job.runner.entities.TerminateSessionRequest;
import com.ixvovex.pro.job.runner.process.ProcessService;
import com.ixvovex.pro.job.runner.service.FailureMessageService;
import com.ixvovex.pro.job.runner.service.SessionCallbackService;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * The local session runner's end of SESSION_STATE_CHANGE_REQUEST_QUEUE. A status request is
 * answered on the callback topic, with UNKNOWN for a session the runner does not know.
 */
@Component
@Profile("!CLOUD")
public class SessionStateChangeHandler {

	@InjectLogger
	private Logger logger;

	@Inject
	private ProcessService processService;

	@Inject
	private SessionCallbackService sessionCallbackService;

	@Inject
	private FailureMessageService failureMessageService;

	public void handleSessionStateChangeRequest(SessionStateChangeRequest request) {
		logger.info("Handling {}", request);
		try {
			// The four request classes are siblings, so the order of these checks does not change
			// which branch runs.
			if (request instanceof StartSessionRequest startSessionRequest) {
				processService.start(startSessionRequest);
			} else if (request instanceof TerminateSessionRequest) {
				processService.terminate(request.getSessionId());
			} else if (request instanceof FinishSessionRequest) {
				processService.finish(request.getSessionId());
			} else if (request instanceof SessionStatusRequest statusRequest) {
				sessionCallbackService.send(getStatus(statusRequest));
			} else {
				logger.warn("Ignoring unknown request {}", request);
			}
		} catch (RuntimeException e) {
			logger.error("Could not handle " + request, e);
			// The base request carries no session type, so the failure goes out with a null type
			// whatever the subtype.
			failureMessageService.sendFailure(request.getSessionId(), request.getAccountId(), null, e.getMessage());
		}
	}

	/**
	 * Prefers the process service's own record; for an unknown session it builds a callback from
	 * the request's fields, with no listen address or message, so the asker still gets an answer.
	 */
	private SessionCallback getStatus(SessionStatusRequest request) {
		SessionCallback callback = processService.getStatus(request.getSessionId());
		if (callback == null) {
			callback = new SessionCallback();
			callback.setSessionId(request.getSessionId());
			callback.setClientId(request.getAccountId());
			callback.setSessionType(request.getSessionType());
			callback.setState(SessionState.UNKNOWN);
		}
		return callback;
	}
}
