/* Stand-in for the cloud manager's REST DTO (maker's library, not served by any registry): common part of the customer DB setup requests. */
package com.ixvovex.cloud.cloudmanager.common.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public abstract class CustomerDbSetupRequest {
	private String adminUsername;
	private String adminPassword;

	public void setAdminUsername(String adminUsername) {
		this.adminUsername = adminUsername;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}
}
