/*
 * Bundles a session's identity, owner, project entry and request info with its create time, queue
 * and run times, status and license profile.
 */
package com.ixvovex.pro.armi.session;

import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.publishing.PROProjectEntry;

/** A session as listed to clients (remote API struct). */
public class PROSessionListEntry {
	public PROSession session;
	public PROUser owner;
	public PROProjectEntry project;
	public PRORequestInfo requestInfo;
	public String createTime;
	public int queueTime;
	public int runTime;
	public int status;
	public String licenseProfile;

	/**
	 * The four nested structs are created here, so callers can fill their fields directly.
	 * createTime and licenseProfile stay null, and the int fields stay 0.
	 */
	public PROSessionListEntry() {
		session = new PROSession();
		owner = new PROUser();
		project = new PROProjectEntry();
		requestInfo = new PRORequestInfo();
	}
}
