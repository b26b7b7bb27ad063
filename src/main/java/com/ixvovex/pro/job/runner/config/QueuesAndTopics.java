package com.ixvovex.pro.job.runner.config;

/**
 * Queues and topics between the server and the session runners. On premises the names are used as
 * they are; in the cloud init(version) appends the component version, and Azure subscribes to a
 * topic through this instance's subscription.
 */
public enum QueuesAndTopics {

	SESSION_CALLBACK_TOPIC("SessionCallbackTopic"),
	SESSION_STATE_CHANGE_REQUEST_QUEUE("SessionStateChangeRequestQueue"),
	MAINTENANCE_JOB_REQUEST_QUEUE("MaintenanceJobRequestQueue"),
	MAINTENANCE_JOB_CALLBACK_QUEUE("MaintenanceJobCallbackQueue");

	/**
	 * Stays empty until init(version) runs, so a name read before that has no version suffix.
	 */
	private static String versionSuffix = "";
	/**
	 * While null, topics are consumed under their own name.
	 */
	private static String topicSubscriberPostfix = null;

	private final String baseName;

	QueuesAndTopics(String baseName) {
		this.baseName = baseName;
	}

	/**
	 * "5" makes e.g. "SessionCallbackTopic-5".
	 */
	public static void init(String version) {
		// Names already read, for example those stored in a JmsTemplate, keep the suffix they had
		// when they were read.
		versionSuffix = "-" + version;
	}

	public static void setTopicSubscriberPostfix(String postfix) {
		topicSubscriberPostfix = postfix;
	}

	/**
	 * The name to consume a topic under: the topic itself, or this instance's subscription of it
	 * once a subscriber postfix is set.
	 */
	public static String getTopicForSubscribe(String topic) {
		// With version "5" and postfix "runner1" this gives
		// "SessionCallbackTopic-5/Subscriptions/runner1".
		return topicSubscriberPostfix == null ? topic : topic + "/Subscriptions/" + topicSubscriberPostfix;
	}

	public String get() {
		return baseName + versionSuffix;
	}

	public String getForSubscribe() {
		return getTopicForSubscribe(get());
	}
}
