/*
 * It has getters only, so its fields are set through the full constructor or left empty by the
 * no-argument one.
 */
package com.ixvovex.pro.job.runner.entities;

import com.ixvovex.pro.data.entities.MaintenanceJobStates;

/**
 * Outcome of one maintenance run, the answer to a StartMaintenanceJobRequest.
 */
public class MaintenanceJobCallback {

	private Long accountId;
	/**
	 * Every account's request in one scheduling round carries the same run key, so account id and
	 * run key together name one run.
	 */
	private String runKey;
	private MaintenanceJobStates state;

	public MaintenanceJobCallback() {
	}

	public MaintenanceJobCallback(Long accountId, String runKey, MaintenanceJobStates state) {
		this.accountId = accountId;
		this.runKey = runKey;
		this.state = state;
	}

	public Long getAccountId() {
		return accountId;
	}

	public String getRunKey() {
		return runKey;
	}

	public MaintenanceJobStates getState() {
		return state;
	}

	@Override
	public String toString() {
		return "MaintenanceJobCallback[accountId=" + accountId + ", runKey=" + runKey + ", state=" + state + "]";
	}
}
