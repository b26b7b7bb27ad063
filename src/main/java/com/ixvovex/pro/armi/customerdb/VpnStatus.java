package com.ixvovex.pro.armi.customerdb;

/** A VPN and its state (remote API struct). */
public class VpnStatus {
	public String id;
	public VpnRecord vpnRecord;
	public String status;
	public String networkId;

	public VpnStatus() {
		// vpnRecord starts non-null, so a new VpnStatus always has a record to fill.
		vpnRecord = new VpnRecord();
	}
}
