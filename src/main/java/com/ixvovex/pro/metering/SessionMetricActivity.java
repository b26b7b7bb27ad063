package com.ixvovex.pro.metering;

import com.ixvovex.pro.armi.metering.Activity;

/**
 * Flat copy of one activity, holding only name, duration and peak memory, for log event
 * processors.
 */
public class SessionMetricActivity {
	private String name;
	private long duration;
	private long peakMemory;

	/**
	 * Convert from webservice type Activity to type used by loggin processors.
	 * @param ac
	 */
	public SessionMetricActivity(Activity ac) {
		this.name = ac.name;
		this.duration = ac.duration;
		this.peakMemory = ac.peakMemory;
	}

	/**
	 * Creates an activity from its separate values.
	 * @param name
	 * @param duration
	 * @param peakMemory
	 */
	public SessionMetricActivity(String name, long duration, long peakMemory) {
		this.name = name;
		this.duration = duration;
		this.peakMemory = peakMemory;
	}

	public String getName() {
		return this.name;
	}

	public long getDuration() {
		return duration;
	}

	public long getPeakMemory() {
		return peakMemory;
	}

}
