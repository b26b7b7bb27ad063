package com.ixvovex.pro.armi.messaging;

/** An unread message as listed for a queue (remote API struct). */
public class PROMessageInfo {
	public PROMessageId messageId;
	public int flags;
	public String sendTime;

	public PROMessageInfo() {
		// messageId is non-null right after construction; sendTime starts as null.
		messageId = new PROMessageId();
	}
}
