/* Stand-in for the cloud manager's REST DTO (maker's library, not served by any registry): customer DB setup in a new network. */
package com.ixvovex.cloud.cloudmanager.common.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CustomerDbSetupWithNewNetworkRequest extends CustomerDbSetupRequest {
	private String cidr;
	private boolean assignAutomatically;

	public void setCidr(String cidr) {
		this.cidr = cidr;
	}

	public void setAssignAutomatically(boolean assignAutomatically) {
		this.assignAutomatically = assignAutomatically;
	}
}
