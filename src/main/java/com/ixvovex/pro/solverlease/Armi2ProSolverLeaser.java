/*
 * Exposes solver leasing as a remote ARMI service and hands each call to the injected SolverLeaser
 * through the ServiceMethodExecutor, together with the caller's ticket. As a Spring SmartLifecycle
 * bean it starts automatically, registers itself with the PRO server under a fixed service name,
 * and unregisters on stop. Failures are not rethrown to the remote caller: create passes the
 * message to the event handler's onError, and release only logs it.
 */
package com.ixvovex.pro.solverlease;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.solvers.ISolverLeaseEventHandler;
import com.ixvovex.pro.armi.solvers.LeaseOptions;
import com.ixvovex.pro.armi.solvers.SolverLeaseServiceSkeleton;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component
public class Armi2ProSolverLeaser extends SolverLeaseServiceSkeleton implements SmartLifecycle
{
	private static final String SERVICE_NAME = "PROSolverLeaseService";

	private boolean isRunning;

	@Inject
	private IPROServer        proServer;
	@Inject
	private SolverLeaser      solverLeaser;
	@Inject
	private ServiceMethodExecutor executor;
	@Inject
	private ILogEventAppender auditLogger;

	@InjectLogger
	private Logger            logger;

	@Override
	public void createSolverLease(PROTicket ticket, String dataSessionId, LeaseOptions options, ISolverLeaseEventHandler eventHandler)
	{
		try
		{
			// The executor runs the leaser call with the ticket, and any exception from either one
			// lands in the catch below.
			executor.execute(ticket, () -> solverLeaser.createSolverLease(ticket, dataSessionId, options, eventHandler));
		}
		catch(Exception e)
		{
			try
			{
				// Sends the failure message, which may be null, back to the caller; a lost
				// connection only produces a warning.
				eventHandler.onError(e.getMessage());
			}
			catch(ConnectionException ex)
			{
				logger.warn("could not notify '{}' of error: '{}'", dataSessionId, e.getMessage());
			}
		}
	}

	@Override
	public void releaseSolverLease(PROTicket ticket, String sessionLeaseId)
	{
		try
		{
			executor.execute(ticket, () -> solverLeaser.releaseSolverLease(ticket, sessionLeaseId));
		}
		catch(Exception e)
		{
			logger.error("Error while release session lease {}: {}", sessionLeaseId, e.getMessage());
		}
	}

	@Override
	public boolean isAutoStartup()
	{
		return true;
	}

	@Override
	public void stop(Runnable r)
	{
		stop();
		// The callback runs after unregistering because SmartLifecycle waits on it to learn that
		// the stop has finished.
		r.run();
	}

	@Override
	public void start()
	{
		// The event logger is set before registration, so it is in place once remote calls can
		// reach the service.
		setLogger(new StandardEventLogger(SERVICE_NAME, auditLogger));
		proServer.registerArmiService(SERVICE_NAME, this);
		isRunning = true;
	}

	@Override
	public void stop()
	{
		proServer.unregisterArmiService(SERVICE_NAME, this);
		isRunning = false;
	}

	@Override
	public boolean isRunning()
	{
		return isRunning;
	}

	@Override
	public int getPhase()
	{
		// Phase 2 means this bean starts after beans in lower phases and stops before them.
		return 2;
	}
}
