package com.ixvovex.pro.job.runner.entities;

import com.ixvovex.pro.data.entities.SessionType;

/**
 * Asks for the current state of a session; the answer is a SessionCallback.
 */
public class SessionStatusRequest extends SessionStateChangeRequest {

	/**
	 * The handler copies this into the UNKNOWN answer for a session the runner does not know.
	 */
	private SessionType sessionType;

	public SessionStatusRequest() {
	}

	/**
	 * Leaves sessionId null.
	 */
	public SessionStatusRequest(SessionType sessionType, Long accountId) {
		this.sessionType = sessionType;
		setAccountId(accountId);
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	@Override
	public String toString() {
		return "SessionStatusRequest[sessionId=" + getSessionId() + ", accountId=" + getAccountId() + ", sessionType="
				+ sessionType + "]";
	}
}
