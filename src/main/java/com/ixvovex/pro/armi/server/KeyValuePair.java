package com.ixvovex.pro.armi.server;

/** A key and its value (remote API struct). */
public class KeyValuePair {
	public String key;
	public String value;

	/**
	 * Both fields start as null; duplicate keys are not checked here.
	 */
	public KeyValuePair() {
	}
}
