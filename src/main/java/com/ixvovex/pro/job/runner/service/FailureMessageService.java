package com.ixvovex.pro.job.runner.service;

import com.ixvovex.pro.data.entities.SessionType;

/**
 * Reports a session that failed in the runner as an ERROR state with the reason.
 */
public interface FailureMessageService {

	void sendFailure(String sessionId, Long accountId, SessionType sessionType, String message);
}
