package com.ixvovex.pro.armi.customerdb;

/** State of the account's customer database (remote API struct). */
public class CustomerDbStatus {
	public String id;
	public String cidr;
	public String dbClass;
	/**
	 * The size is an int, and status is text rather than a code.
	 */
	public int dbStorageSize;
	public String endpointAlias;
	public String status;

	public CustomerDbStatus() {
	}
}
