package com.ixvovex.pro.armi.publishing;

/** Identifies an IXVOVEX version (remote API struct). */
public class PROIxvovex {
	public String name;
	public String serviceName;

	/**
	 * Both fields start as null; nothing is checked here.
	 */
	public PROIxvovex() {
	}
}
