package com.ixvovex.pro.job.runner.entities;

/**
 * Asks for one maintenance run of an account; the run key identifies the run in the callback.
 */
public class StartMaintenanceJobRequest {

	private Long accountId;
	/**
	 * One key per round, shared by every account asked in that round.
	 */
	private String runKey;

	public StartMaintenanceJobRequest() {
	}

	public StartMaintenanceJobRequest(Long accountId, String runKey) {
		this.accountId = accountId;
		this.runKey = runKey;
	}

	public Long getAccountId() {
		return accountId;
	}

	public String getRunKey() {
		return runKey;
	}

	@Override
	public String toString() {
		return "StartMaintenanceJobRequest[accountId=" + accountId + ", runKey=" + runKey + "]";
	}
}
