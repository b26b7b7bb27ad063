/* Stand-in for the maker's licence-server client library (not served by any registry): the licence server's statistics. */
package com.ixvovex.LicenseServer;

import java.util.List;

public class ServerStatistics {
	public List<ClientStatistics> clients;
}
