/*
 * Fully immutable snapshot of one client connection to the license server, built by
 * LicenseServerServiceImpl from monitor statistics.
 */
package com.ixvovex.pro.license;

import java.util.Date;

/**
 * A data class used to hold data about a connected client.
 */
public class ConnectedClient {
	private final String username;
	private final String hostName;
	private final String hostAddress;
	private final Date loggedOnSince;

	public ConnectedClient(String username, String hostName, String hostAddress, Date loggedOnSince) {
		this.username = username;
		this.hostName = hostName;
		this.hostAddress = hostAddress;
		// Copies the Date so later changes to the caller's object don't reach this one; a null
		// date throws NullPointerException here.
		this.loggedOnSince = new Date(loggedOnSince.getTime());
	}

	public String getUsername() {
		return username;
	}

	public String getHostName() {
		return hostName;
	}

	public String getHostAddress() {
		return hostAddress;
	}

	/**
	 * Exposes epoch milliseconds rather than the Date, so the stored value cannot be mutated by
	 * callers.
	 */
	public long getLoggedOnSince() {
		return loggedOnSince.getTime();
	}

	public String toString() {
		return "ConnectedClient{" +
			"username='" + username + '\'' +
			", hostName='" + hostName + '\'' +
			", hostAddress='" + hostAddress + '\'' +
			", loggedOnSince=" + loggedOnSince +
			'}';
	}
}
