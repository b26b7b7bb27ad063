package com.ixvovex.pro.armi.messaging;

/** A messaging connection: its id and the server's listener for it (remote API struct). */
public class PROConnectionInfo {
	public String id;
	/**
	 * Interface type, so either a Stub or a Skeleton subclass can fill it.
	 */
	public IMessageListenerService remote;

	public PROConnectionInfo() {
	}
}
