package com.ixvovex.pro.armi.customerdb;

/** A VPN device type a configuration can be generated for (remote API struct). */
public class VpnDeviceDescription {
	/**
	 * Device ids are text, as is the deviceId parameter of GenerateConfiguration.
	 */
	public String id;
	public String platform;
	public String vendor;
	public String version;

	public VpnDeviceDescription() {
	}
}
