/*
 * Holds the two fields every session request shares; the handler picks the action from the
 * concrete subclass.
 */
package com.ixvovex.pro.job.runner.entities;

/**
 * A request to the session runner about one session, sent to SESSION_STATE_CHANGE_REQUEST_QUEUE.
 */
public abstract class SessionStateChangeRequest {

	private String sessionId;
	private Long accountId;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	@Override
	public String toString() {
		// Uses the runtime class name, so subclasses without their own toString, such as
		// FinishSessionRequest, log under their own name.
		return getClass().getSimpleName() + "[sessionId=" + sessionId + ", accountId=" + accountId + "]";
	}
}
