/* Stand-in for the cloud manager's REST DTO (maker's library, not served by any registry): a network of an account. */
package com.ixvovex.cloud.cloudmanager.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkResponse {
	public enum Status {
		CREATING, AVAILABLE, DELETING, FAILED
	}

	public enum Type {
		PRODUCTION, TEST
	}

	/** The account that owns the network. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Account {
		private Long id;

		public Long getId() {
			return id;
		}
	}

	private String id;
	private String cidr;
	private Status status;
	private Type type;
	private List<VpnResponse> vpns;
	private String pinghost;
	private CustomerDbMigrationResponse migration;
	private Account account;

	public String getId() {
		return id;
	}

	public String getCidr() {
		return cidr;
	}

	public Status getStatus() {
		return status;
	}

	public Type getType() {
		return type;
	}

	public List<VpnResponse> getVpns() {
		return vpns;
	}

	public String getPinghost() {
		return pinghost;
	}

	public CustomerDbMigrationResponse getMigration() {
		return migration;
	}

	public Account getAccount() {
		return account;
	}
}
