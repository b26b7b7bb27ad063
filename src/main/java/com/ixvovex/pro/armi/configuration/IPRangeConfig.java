package com.ixvovex.pro.armi.configuration;

/** An allowed client IP range (remote API struct). */
public class IPRangeConfig {
	/**
	 * The long id that GetIPRangeConfig and DeleteIPRangeConfig take.
	 */
	public long id;
	public String ipRange;
	public String ipRangeDescription;
	public String ipRangeUser;
	public String ipRangeTimestamp;

	public IPRangeConfig() {
	}
}
