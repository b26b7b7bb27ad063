package com.ixvovex.pro.armi.customerdb;

/** Request for a new customer network (remote API struct). */
public class CreateNetworkRecord {
	public String cidr;
	/**
	 * This defaults to false, and cidr starts out null.
	 */
	public boolean assignAutomatically;

	public CreateNetworkRecord() {
	}
}
