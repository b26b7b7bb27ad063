package com.ixvovex.pro.armi.customerdb;

/** State of one VPN tunnel (remote API struct). */
public class VpnTunnel {
	/**
	 * The class has no fields, so an instance carries nothing beyond its type.
	 */
	public VpnTunnel() {
	}
}
