package com.ixvovex.pro.armi.publishing;

/** Identifies a project: name, version and service name (remote API struct). */
public class PROProject {
	public String name;
	public String version;
	public String serviceName;

	/**
	 * All three fields start as null.
	 */
	public PROProject() {
	}
}
