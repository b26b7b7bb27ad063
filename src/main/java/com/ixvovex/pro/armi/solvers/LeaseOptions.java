package com.ixvovex.pro.armi.solvers;

/** Options of a solver lease; time-outs in seconds (remote API struct). */
public class LeaseOptions {
	public String description;
	public int acquireTimeOut;
	public int expireTimeOut;

	/**
	 * The fields start null and 0, so set both time-outs explicitly.
	 */
	public LeaseOptions() {
	}
}
