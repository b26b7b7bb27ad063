package com.ixvovex.pro.armi.customerdb;

/** The on-premise side of a VPN (remote API struct). */
public class VpnRecord {
	/**
	 * Both on-premise fields are plain text, and nothing here checks their format.
	 */
	public String onPremiseCIDR;
	public String onPremisePublicIP;
	public String description;

	public VpnRecord() {
	}
}
