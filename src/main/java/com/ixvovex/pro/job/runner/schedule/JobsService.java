/*
 * Only logs each maintenance outcome: info level for a finished run and warning level for any
 * other state, naming the run key and the account.
 */
package com.ixvovex.pro.job.runner.schedule;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.entities.MaintenanceJobStates;
import com.ixvovex.pro.job.runner.entities.MaintenanceJobCallback;

import org.slf4j.Logger;

/**
 * Receives the outcome of the maintenance runs from MAINTENANCE_JOB_CALLBACK_QUEUE.
 */
public class JobsService {

	@InjectLogger
	private Logger logger;

	public void handleMaintenanceJobCallback(MaintenanceJobCallback callback) {
		// A null state also takes the warning branch.
		if (callback.getState() == MaintenanceJobStates.FINISHED) {
			logger.info("Maintenance run {} of account {} finished", callback.getRunKey(), callback.getAccountId());
		} else {
			logger.warn("Maintenance run {} of account {} ended in {}", callback.getRunKey(), callback.getAccountId(),
					callback.getState());
		}
	}
}
