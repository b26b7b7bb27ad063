package com.ixvovex.pro.armi.session;

import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.publishing.PROProject;

/** Session statistics of one group (period, user, project, status) (remote API struct). */
public class PROSessionStatisticsEntry {
	public String period;
	public PROUser user;
	public PROProject project;
	public int status;
	public int submitted;
	public PROTimeStatistics queueTime;
	public PROTimeStatistics runTime;

	/**
	 * The nested structs start non-null, so callers can set their fields directly without null
	 * checks.
	 */
	public PROSessionStatisticsEntry() {
		user = new PROUser();
		project = new PROProject();
		queueTime = new PROTimeStatistics();
		runTime = new PROTimeStatistics();
	}
}
