/* Stand-in for the maker's licence-server client library (not served by any registry): one client in the licence server's statistics. */
package com.ixvovex.LicenseServer;

public class ClientStatistics {
	public String profile;
	/** "yyyy-MM-dd HH:mm:ss" */
	public String loggedOnSince;
	public String username;
	public String hostName;
	public String hostAddress;

	@Override
	public String toString() {
		return "ClientStatistics[profile=" + profile + ", username=" + username + ", hostName=" + hostName + ", hostAddress=" + hostAddress + ", loggedOnSince=" + loggedOnSince + "]";
	}
}
