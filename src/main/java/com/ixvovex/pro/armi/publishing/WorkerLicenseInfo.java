package com.ixvovex.pro.armi.publishing;

/** The license profile of a worker (remote API struct). */
public class WorkerLicenseInfo {
	public String name;
	public String profile;
	public int capacity;

	/**
	 * name and profile start null; capacity starts at 0.
	 */
	public WorkerLicenseInfo() {
	}
}
