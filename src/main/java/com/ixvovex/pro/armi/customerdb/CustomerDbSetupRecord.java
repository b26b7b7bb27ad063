package com.ixvovex.pro.armi.customerdb;

/** Administrator credentials for a new customer database (remote API struct). */
public class CustomerDbSetupRecord {
	public String adminUsername;
	/**
	 * The password is held as a plain String field.
	 */
	public String adminPassword;

	public CustomerDbSetupRecord() {
	}
}
