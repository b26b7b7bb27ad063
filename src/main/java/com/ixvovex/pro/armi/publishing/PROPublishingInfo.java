package com.ixvovex.pro.armi.publishing;

/** What a successful publication produced (remote API struct). */
public class PROPublishingInfo {
	public String name;
	public String serviceName;
	public String version;

	/**
	 * All three fields start as null.
	 */
	public PROPublishingInfo() {
	}
}
