package com.ixvovex.pro.armi.configuration;

/** A queue priority rule (remote API struct). */
public class QueuePriority {
	/**
	 * The long id that GetQueuePriority and DeleteQueuePriority take.
	 */
	public long id;
	public String user;
	public String appName;
	public String appVersion;
	public int priority;

	public QueuePriority() {
	}
}
