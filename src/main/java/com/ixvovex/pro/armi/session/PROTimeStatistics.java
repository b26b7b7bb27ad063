package com.ixvovex.pro.armi.session;

/** Minimum, average and maximum of a time (PROSessionStatisticsEntry.queueTime/runTime) (remote API struct). */
public class PROTimeStatistics {
	public int min;
	public int avg;
	public int max;

	/**
	 * All three fields stay 0 until the server fills them.
	 */
	public PROTimeStatistics() {
	}
}
