package com.ixvovex.pro.armi.messaging;

/** A message with its id, flags and body (remote API struct). */
public class PROMessageData {
	public PROMessageId messageId;
	public int flags;
	public byte[] messageBody;

	public PROMessageData() {
		// messageId is non-null right after construction; messageBody starts as null.
		messageId = new PROMessageId();
	}
}
