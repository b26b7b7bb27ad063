/* Stand-in for the cloud manager's REST DTO (maker's library, not served by any registry): a scheduled customer DB migration. */
package com.ixvovex.cloud.cloudmanager.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerDbMigrationResponse {
	public enum Status {
		SCHEDULED, RUNNING, DONE, FAILED, CANCELLED
	}

	private String id;
	private Date scheduledTime;
	private Status status;
	private String destinationNetworkId;

	public String getId() {
		return id;
	}

	public Date getScheduledTime() {
		return scheduledTime;
	}

	public Status getStatus() {
		return status;
	}

	public String getDestinationNetworkId() {
		return destinationNetworkId;
	}
}
