/* Stand-in for the cloud manager's REST DTO (maker's library, not served by any registry): request to create a VPN. */
package com.ixvovex.cloud.cloudmanager.common.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class VpnRequest {
	private Long accountId;
	private String onPremiseCIDR;
	private String onPremisePublicIP;
	private String networkId;
	private String description;

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public void setOnPremiseCIDR(String onPremiseCIDR) {
		this.onPremiseCIDR = onPremiseCIDR;
	}

	public void setOnPremisePublicIP(String onPremisePublicIP) {
		this.onPremisePublicIP = onPremisePublicIP;
	}

	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
