package com.ixvovex.pro.armi.metering;

/** One metered activity of a session (remote API struct). */
public class Activity {
	public String name;
	/**
	 * These are long fields, so values beyond int range fit.
	 */
	public long duration;
	public long peakMemory;

	public Activity() {
	}
}
