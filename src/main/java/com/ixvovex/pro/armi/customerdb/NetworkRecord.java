package com.ixvovex.pro.armi.customerdb;

import java.util.List;

/** A customer network with its VPNs (remote API struct). */
public class NetworkRecord {
	public String id;
	public String cidr;
	public String status;
	public String type;
	/**
	 * This list is null until it is set, because the constructor creates no list.
	 */
	public List<VpnStatus> vpns;
	public String pinghost;
	public MigrationStatus migration;

	public NetworkRecord() {
	}
}
