package com.ixvovex.pro.armi.launcher;

/** Where a data session can be reached (remote API struct). */
public class DataSessionDetails {
	/**
	 * The constructor sets nothing, so host starts null and port starts at 0.
	 */
	public String host;
	public int port;

	public DataSessionDetails() {
	}
}
