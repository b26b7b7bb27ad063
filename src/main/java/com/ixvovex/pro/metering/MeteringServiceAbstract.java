package com.ixvovex.pro.metering;

import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.metering.Activity;
import com.ixvovex.pro.armi.metering.SessionActivity;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.dao.SessionRunDao;
import com.ixvovex.pro.data.dao.SessionRunMetricsDao;
import com.ixvovex.pro.data.entities.SessionRun;
import com.ixvovex.pro.exceptions.DaoException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the metering services that store the metrics object in database.
 *
 */
abstract class MeteringServiceAbstract extends LifecycleBeanWithMessageSupport implements MeteringService {

	@Autowired
	private SessionRunDao sessionRunDao;

	@Autowired
	private SessionRunMetricsDao sessionRunMetricsDao;

	// This is done to connect the session type with the correct memory limit
	public static final String SESSION_TYPE_WEBUI = "data";
	public static final String SESSION_TYPE_SOLVER = "solver";
	public static final String SESSION_TYPE_DESKTOP = "winui";
	public static final String SESSION_TYPE_REST = "rest";

	// Fetch the maximum session memory size, making use of the type
	private long get_memory_limit(String incomingSessionType) {
		if (incomingSessionType.equals(SESSION_TYPE_WEBUI) || incomingSessionType.equals(SESSION_TYPE_DESKTOP))
			return ExecutionContextManager.getContext().getMaxDataSessionMemory().intValue();
		else if (incomingSessionType.equals(SESSION_TYPE_SOLVER))
			return ExecutionContextManager.getContext().getMaxSolverSessionMemory().intValue();
		else if (incomingSessionType.equals(SESSION_TYPE_REST))
			return ExecutionContextManager.getContext().getTaskSessionMemory().intValue();
		else
			return ExecutionContextManager.getContext().getExtServiceMemory().intValue();
	}

	/**
	 * Stores one session run and then one metrics row per activity. Both calls are upserts, so
	 * resubmitting the same session updates it rather than duplicating it.
	 */
	protected void writeSessionRunMetricsToDB(Long clientAccountId, PROTicket ticket, SessionActivity sa) throws DaoException {
		long maxMemory = get_memory_limit(sa.characteristics.type);
		SessionRun sessionRun = sessionRunDao.updateOrElseInsert(clientAccountId, ticket, sa.characteristics, maxMemory);
		// An empty activity list still records the session run.
		for (Activity ac : sa.activities) {
			this.sessionRunMetricsDao.updateOrElseInsert(sessionRun, ac);
		}
	}

	@Override
	public int getPhase() {
		return Integer.MAX_VALUE; // Indicates we do not want to start services using this bean until the rest of the application is running properly.
	}
}
