package com.ixvovex.pro.armi.publishing;

/** CPU (whole cores) and memory limits of a session (remote API struct). */
public class PROSessionLimits {
	/**
	 * cpu counts whole cores, so fractional limits cannot be expressed.
	 */
	public int cpu;
	public int memory;

	public PROSessionLimits() {
	}
}
