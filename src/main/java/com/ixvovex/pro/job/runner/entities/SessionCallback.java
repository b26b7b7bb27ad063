/*
 * A mutable carrier that is filled through setters; toString prints every field, and the listen
 * address appears in ListenUri's host:port form.
 */
package com.ixvovex.pro.job.runner.entities;

import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;

/**
 * A state of a session, published on SESSION_CALLBACK_TOPIC. clientId is the account id.
 */
public class SessionCallback {

	private String sessionId;
	private SessionState state;
	private Long clientId;
	private SessionType sessionType;
	/**
	 * Free text beside the state; the local process service puts the exit code and the last
	 * error-output lines here for ERROR and CRASHED.
	 */
	private String message;
	/**
	 * Null when the session does not listen; the local service sets it when it starts a REST or
	 * WEBUI program.
	 */
	private ListenUri listenUri;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public SessionState getState() {
		return state;
	}

	public void setState(SessionState state) {
		this.state = state;
	}

	public Long getClientId() {
		return clientId;
	}

	public void setClientId(Long clientId) {
		this.clientId = clientId;
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public void setSessionType(SessionType sessionType) {
		this.sessionType = sessionType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ListenUri getListenUri() {
		return listenUri;
	}

	public void setListenUri(ListenUri listenUri) {
		this.listenUri = listenUri;
	}

	@Override
	public String toString() {
		return "SessionCallback[sessionId=" + sessionId + ", state=" + state + ", clientId=" + clientId
				+ ", sessionType=" + sessionType + ", listenUri=" + listenUri + ", message=" + message + "]";
	}
}
