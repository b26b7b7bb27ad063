package com.ixvovex.pro.armi.configuration;

/** A web socket tunnel destination and the groups allowed to use it (remote API struct). */
public class TunnelConfig {
	public long id;
	public String context;
	public String socketAddress;
	/**
	 * A single String for all allowed groups, not a list.
	 */
	public String userGroups;

	public TunnelConfig() {
	}
}
