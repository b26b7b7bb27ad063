package com.ixvovex.pro.job.runner.entities;

import com.ixvovex.pro.data.entities.SessionType;

/**
 * Asks the server to start a session again; clientId is the account id.
 */
public class RestartSessionRequest {

	/**
	 * No constructor or setter here sets these fields, so they keep their values as received.
	 */
	private String sessionId;
	private SessionType sessionType;
	private Long clientId;

	public String getSessionId() {
		return sessionId;
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public Long getClientId() {
		return clientId;
	}

	@Override
	public String toString() {
		return "RestartSessionRequest[sessionId=" + sessionId + ", sessionType=" + sessionType + ", clientId="
				+ clientId + "]";
	}
}
