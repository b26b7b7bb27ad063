/* Stand-in for the cloud manager's REST DTO (maker's library, not served by any registry): request to create a network. */
package com.ixvovex.cloud.cloudmanager.common.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class NetworkRequest {
	private Long accountId;
	private String cidr;
	private boolean assignAutomatically;

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public void setCidr(String cidr) {
		this.cidr = cidr;
	}

	public void setAssignAutomatically(boolean assignAutomatically) {
		this.assignAutomatically = assignAutomatically;
	}
}
