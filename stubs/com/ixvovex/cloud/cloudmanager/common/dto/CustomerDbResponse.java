/* Stand-in for the cloud manager's REST DTO (maker's library, not served by any registry): an account's customer DB. */
package com.ixvovex.cloud.cloudmanager.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerDbResponse {
	public enum Status {
		NOT_SET_UP, CREATING, AVAILABLE, MODIFYING, DELETING, FAILED
	}

	private String id;
	private NetworkResponse network;
	private String dbClass;
	private int dbStorageSize;
	private String alias;
	private Status status;

	public String getId() {
		return id;
	}

	public NetworkResponse getNetwork() {
		return network;
	}

	public String getDbClass() {
		return dbClass;
	}

	public int getDbStorageSize() {
		return dbStorageSize;
	}

	public String getAlias() {
		return alias;
	}

	public Status getStatus() {
		return status;
	}
}
