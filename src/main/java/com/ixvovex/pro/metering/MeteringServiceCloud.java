/*
 * Metering for the CLOUD profile: within one transaction, onTelemetry stores the session run and
 * its activity metrics through the inherited writeSessionRunMetricsToDB. It then pushes a
 * SessionMetricEvent, built from the account's DNS name, the operator and the activity, to the
 * telemetry log event processor. The processor is started and stopped by this bean's
 * initializeService and finalizeService hooks.
 */
package com.ixvovex.pro.metering;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.metering.SessionActivity;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.logging.LogEventProcessor;

import jakarta.inject.Inject;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of metering service that stores the metrics in database and pushes them to the telemetry log event processor
 * 
 */
@Profile("CLOUD")
@Component
public class MeteringServiceCloud extends MeteringServiceAbstract {

	@Inject
	private LogEventProcessor<SessionMetricEvent> meteringTelemetryLogEventProcessor;

	@Override
	@Transactional(rollbackFor = UserException.class)
	public void onTelemetry(PROTicket operator, SessionActivity sa) throws UserException {
		try {
			Long clientAccountId = ExecutionContextManager.getContext().getAccountId();
			writeSessionRunMetricsToDB(clientAccountId, operator, sa);
			String clientAccountName = ExecutionContextManager.getContext().getDnsName();
			// The event is pushed only after the database write returns; a DaoException skips the
			// push and goes to wrapDaoException.
			meteringTelemetryLogEventProcessor.push(new SessionMetricEvent(clientAccountName, operator, sa));
		} catch (DaoException e) {
			wrapDaoException(e);
		}
	}

	@Override
	protected void initializeService() throws Exception {
		meteringTelemetryLogEventProcessor.start();
	}

	@Override
	protected void finalizeService() throws Exception {
		meteringTelemetryLogEventProcessor.stop();
	}

}
