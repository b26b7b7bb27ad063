/* Stand-in for the cloud manager's REST DTO (maker's library, not served by any registry): request to migrate a customer DB to another network. */
package com.ixvovex.cloud.cloudmanager.common.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CustomerDbMigrationRequest {
	private String destinationNetwork;
	private String customerDb;
	private Date scheduledTime;

	public void setDestinationNetwork(String destinationNetwork) {
		this.destinationNetwork = destinationNetwork;
	}

	public void setCustomerDb(String customerDb) {
		this.customerDb = customerDb;
	}

	public void setScheduledTime(Date scheduledTime) {
		this.scheduledTime = scheduledTime;
	}
}
