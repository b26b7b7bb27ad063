package com.ixvovex.pro.armi.messaging;

/** Identifies a message: connection, queue and message id (remote API struct). */
public class PROMessageId {
	public String connectionId;
	public String queueId;
	public String msgId;

	/**
	 * All three ids start as null; none is set here.
	 */
	public PROMessageId() {
	}
}
