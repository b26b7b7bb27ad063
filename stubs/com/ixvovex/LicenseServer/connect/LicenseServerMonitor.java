/* Stand-in for the maker's licence-server monitor client (not served by any registry): it always refuses, as if no licence server answered. */
package com.ixvovex.LicenseServer.connect;

import com.ixvovex.LicenseServer.ServerStatistics;
import com.ixvovex.armi.TimeOutException;

public class LicenseServerMonitor {
	/** The remote monitor object that a connection would hand out. */
	public interface Monitor {
		ServerStatistics GetServerStatistics(boolean a, boolean b, boolean c, boolean d) throws TimeOutException;
	}

	public void Connect(String host, int port, int timeout) throws TimeOutException {
		throw new TimeOutException("No licence server answered at " + host + ":" + port);
	}

	public Monitor get_Monitor() throws TimeOutException {
		throw new TimeOutException("Not connected to a licence server");
	}

	public void Disconnect() {
		// nothing is ever connected
	}
}
