package com.ixvovex.pro.armi.session;

/** Identifies a session and its queues (remote API struct). */
public class PROSession {
	public String sessionID;
	public String clientQueueID;
	public String workerQueueID;

	/**
	 * All three ids start as null.
	 */
	public PROSession() {
	}
}
