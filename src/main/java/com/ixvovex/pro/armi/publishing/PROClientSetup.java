package com.ixvovex.pro.armi.publishing;

/** What a desktop client needs to run a project (remote API struct). */
public class PROClientSetup {
	public String projectFileID;
	public String ixvovexVersion;
	public String ixvovexVersionID;
	public String projectArguments;
	public String licenseProfile;
	public String runtime;

	/**
	 * All fields are strings and start as null.
	 */
	public PROClientSetup() {
	}
}
