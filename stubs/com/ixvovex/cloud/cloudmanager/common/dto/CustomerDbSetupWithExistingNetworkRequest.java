/* Stand-in for the cloud manager's REST DTO (maker's library, not served by any registry): customer DB setup in an existing network. */
package com.ixvovex.cloud.cloudmanager.common.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CustomerDbSetupWithExistingNetworkRequest extends CustomerDbSetupRequest {
	private String networkId;

	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}
}
