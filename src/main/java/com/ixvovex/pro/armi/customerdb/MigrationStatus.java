package com.ixvovex.pro.armi.customerdb;

/** State of a scheduled customer database migration (remote API struct). */
public class MigrationStatus {
	public String id;
	/**
	 * A long, matching the scheduledTime passed to MigrateDatabaseToTestNetwork.
	 */
	public long scheduledTime;
	public String status;

	public MigrationStatus() {
	}
}
