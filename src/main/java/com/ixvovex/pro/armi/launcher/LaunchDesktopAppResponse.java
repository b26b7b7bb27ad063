package com.ixvovex.pro.armi.launcher;

/** The seat reserved for a desktop app launch (remote API struct). */
public class LaunchDesktopAppResponse {
	public String seat;

	/**
	 * No-argument constructor; seat starts as null.
	 */
	public LaunchDesktopAppResponse() {
	}
}
