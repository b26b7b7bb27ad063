package com.ixvovex.pro.common.context;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.dao.ClientAccountDao;
import com.ixvovex.pro.data.entities.ClientAccount;

import jakarta.inject.Inject;

import org.slf4j.Logger;

/**
 * Turns a ClientAccount into an ExecutionContext by copying its DNS name, schema, id, storage and
 * region settings, limits, profile, capabilities and licenses. Lookup by account id is done here
 * through ClientAccountDao. Lookup by DNS name is left to subclasses, which pass the account they
 * find to getExecutionContext.
 */
public abstract class AbstractExecutionContextService extends LifecycleBeanWithMessageSupport implements ExecutionContextService {

	@InjectLogger
	Logger logger;

	@Inject
	ClientAccountDao clientAccountDao;


	@Override
	public ExecutionContext getExecutionContextByAccount(Long accountId) throws UserException {
		// The account found by id goes straight to getExecutionContext, which reads its fields at
		// once.
		return getExecutionContext(clientAccountDao.findById(accountId));
	}

	/**
	 * Returns 0 for a null value, so orNull(null) is 0 and orNull(7) is 7.
	 */
	int orNull(Integer val) {
		return orNull(val, 0);
	}

	/**
	 * Unboxes val, or returns defaultValue when val is null.
	 */
	int orNull(Integer val, int defaultValue) {
		if (val == null) {
			return defaultValue;
		} else {
			return val;
		}
	}

	/**
	 * Every numeric limit passes through orNull, so the context holds 0 for any limit the account
	 * leaves unset. The ticket is not set here and stays null until a caller sets it.
	 * setCapabilities unboxes its argument, so the account's capabilities value must be non-null.
	 */
	ExecutionContext getExecutionContext(ClientAccount clientAccount) throws UserException {
		final ExecutionContext context = ExecutionContext.forDnsName(clientAccount.getDnsName(), clientAccount.getDatabaseSchema(), clientAccount.getId());
		context.setS3BucketName(clientAccount.getS3BucketName());
		context.setKmsId(clientAccount.getKmsId());
		context.setRegion(clientAccount.getRegion());
		context.setAccountName(clientAccount.getName());
		context.setConcurrentUsers(orNull(clientAccount.getConcurrentUsers()));
		context.setConcurrentSolves(orNull(clientAccount.getConcurrentSolves()));
		context.setConcurrentTasks(orNull(clientAccount.getConcurrentTasksLimit()));
		context.setDataSessionCpuUnits(orNull(clientAccount.getDataSessionCpu()));
		context.setSolverSessionCpuUnits(orNull(clientAccount.getSolverSessionCpu()));
		context.setReserveDataSessionMemory(orNull(clientAccount.getDataSessionMemory()));
		context.setReserveSolverSessionMemory(orNull(clientAccount.getSolverSessionMemory()));
		context.setMaxDataSessionMemory(orNull(clientAccount.getDataSessionMemoryMax()));
		context.setMaxSolverSessionMemory(orNull(clientAccount.getSolverSessionMemoryMax()));
		context.setMaxDataSessionCpuUnits(orNull(clientAccount.getDataSessionCpuMax()));
		context.setMaxSolverSessionCpuUnits(orNull(clientAccount.getSolverSessionCpuMax()));
		context.setTaskSessionCpuUnits(orNull(clientAccount.getTaskSessionCpuUnits()));
		context.setTaskSessionMemory(orNull(clientAccount.getTaskSessionMemory()));
		context.setExtServiceMemory(orNull(clientAccount.getExternalServiceMemory()));
		context.setCustomizationProfile(clientAccount.getCustomizationProfile());
		context.setCapabilities(clientAccount.getCapabilities());
		context.setSolverLicenses(clientAccount.getSolverLicenses());
		context.setTaskLicenses(clientAccount.getTaskLicenses());
		context.setDisabled(clientAccount.isDisabled());
		return context;
	}
	
	@Override
	public int getPhase() {
		return 0;
	}

}
