package com.ixvovex.pro.armi.launcher;

import com.ixvovex.pro.armi.authentication.PROTicket;

/** Request to launch an app for a device (remote API struct). */
public class LaunchAppRequest {
	public PROTicket ticket;
	public String appName;
	public String appVersion;
	public String deviceId;

	public LaunchAppRequest() {
	}

	@Override
	public String toString() {
		// The ticket is left out, so printing a request shows no credential; keep it out when
		// adding fields.
		return "LaunchAppRequest[appName=" + appName + ", appVersion=" + appVersion + ", deviceId=" + deviceId + "]";
	}
}
