/* Stand-in for the cloud manager's REST DTO (maker's library, not served by any registry): a VPN of a network. */
package com.ixvovex.cloud.cloudmanager.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VpnResponse {
	public enum Status {
		CREATING, AVAILABLE, DELETING, FAILED
	}

	private String id;
	private String networkId;
	private String onPremiseCIDR;
	private String onPremisePublicIP;
	private String description;
	private Status status;

	public String getId() {
		return id;
	}

	public String getNetworkId() {
		return networkId;
	}

	public String getOnPremiseCIDR() {
		return onPremiseCIDR;
	}

	public String getOnPremisePublicIP() {
		return onPremisePublicIP;
	}

	public String getDescription() {
		return description;
	}

	public Status getStatus() {
		return status;
	}
}
