package com.ixvovex.pro.armi.service;

/** Time limits of a container, in seconds (remote API struct). */
public class Timeouts {
	/**
	 * Both start at 0; as ints, at most 2147483647 seconds, about 68 years.
	 */
	public int maxRuntime;
	public int maxIdle;

	public Timeouts() {
	}
}
