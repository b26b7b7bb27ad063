/*
 * Metering for every profile other than CLOUD: onTelemetry reads the telemetry enable-storing
 * configuration value. Only when that value is positive does it write the session run and its
 * activity metrics for the current account through the inherited writeSessionRunMetricsToDB. DAO
 * failures go to wrapDaoException.
 */
package com.ixvovex.pro.metering;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.metering.SessionActivity;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterNames;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.service.config.ConfigurationParameterService;

import jakarta.inject.Inject;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of metering service that stores the metrics object in database.
 * 
 */
@Profile("!CLOUD")
@Component
public class MeteringServiceLocal extends MeteringServiceAbstract {
	@Inject
	private ConfigurationParameterService configurationParameterService;

	@Override
	@Transactional(rollbackFor = UserException.class)
	public void onTelemetry(PROTicket operator, SessionActivity sa) throws UserException {
		try {
			int storeTelemetry = 0;
			storeTelemetry = configurationParameterService.getConfigIntValue(ConfigurationParameterNames.BASE, ConfigurationParameterNames.SERVER, ConfigurationParameterNames.TELEMETRY,
					ConfigurationParameterNames.ENABLE_STORING);
			// A value of 1 or more turns storing on; 0 or a negative value drops the telemetry
			// without error. For example, 0 returns with nothing written.
			if (storeTelemetry > 0) {
				Long clientAccountId = ExecutionContextManager.getContext().getAccountId();
				writeSessionRunMetricsToDB(clientAccountId, operator, sa);
			}
		} catch (DaoException e) {
			wrapDaoException(e);
		}
	}
}
