/* Stand-in for the cloud manager's REST DTO (maker's library, not served by any registry): a VPN device type that a configuration can be generated for. */
package com.ixvovex.cloud.cloudmanager.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VpnDeviceResponse {
	private String id;
	private String platform;
	private String vendor;
	private String version;

	public String getId() {
		return id;
	}

	public String getPlatform() {
		return platform;
	}

	public String getVendor() {
		return vendor;
	}

	public String getVersion() {
		return version;
	}
}
