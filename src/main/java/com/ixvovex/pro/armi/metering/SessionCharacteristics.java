package com.ixvovex.pro.armi.metering;

/** What a metered session is (remote API struct). */
public class SessionCharacteristics {
	public String id;
	public String type;
	public String app;
	public String appVersion;

	/**
	 * All four fields start as null.
	 */
	public SessionCharacteristics() {
	}
}
