package com.ixvovex.pro.armi.messaging;

/** State of a message queue (remote API struct). */
public class QueueInfo {
	/**
	 * Note the capital ID in queueID, unlike queueId in PROMessageId.
	 */
	public String queueID;
	public int queueStatus;
	public int queuedMsg;

	public QueueInfo() {
	}
}
