/*
 * Carries everything the local runner needs to launch and supervise one session program, and is
 * filled through setters.
 */
package com.ixvovex.pro.job.runner.entities;

import com.ixvovex.pro.data.entities.SessionType;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Starts a session program with the given parameters; timeout is in milliseconds, -1 for none.
 * The attributes are keyed by IxvovexSessionAttributes names.
 */
public class StartSessionRequest extends SessionStateChangeRequest {

	/**
	 * Appended unchanged after the program path to form the command line.
	 */
	private List<String> parameters;
	/**
	 * The local process service does not read it.
	 */
	private int priority;
	/**
	 * Null means start at once; a time already past also starts at once, since the delay is
	 * clamped to zero.
	 */
	private Date scheduledAt;
	/**
	 * The local service arms a timer only when this is above zero, so 0 behaves like -1.
	 */
	private long timeout;
	private SessionType sessionType;
	/**
	 * The local decorator reads the IXVOVEX_VERSION entry to choose the published version folder.
	 */
	private Map<String, String> attributes;

	public List<String> getParameters() {
		return parameters;
	}

	public void setParameters(List<String> parameters) {
		this.parameters = parameters;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Date getScheduledAt() {
		return scheduledAt;
	}

	public void setScheduledAt(Date scheduledAt) {
		this.scheduledAt = scheduledAt;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public SessionType getSessionType() {
		return sessionType;
	}

	public void setSessionType(SessionType sessionType) {
		this.sessionType = sessionType;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	/**
	 * The parameters are left out: they carry the user's logon token.
	 */
	@Override
	public String toString() {
		return "StartSessionRequest[sessionId=" + getSessionId() + ", accountId=" + getAccountId() + ", sessionType="
				+ sessionType + ", priority=" + priority + ", scheduledAt=" + scheduledAt + ", timeout=" + timeout
				+ ", attributes=" + attributes + "]";
	}
}
