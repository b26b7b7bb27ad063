/*
 * Exposes data session listing and termination as a remote ARMI service, passing each call with
 * the caller's ticket through the injected executor to DataSessionService. As a Spring
 * SmartLifecycle bean it starts automatically, installs its event logger and registers itself with
 * the server under SERVICE_NAME, and unregisters itself on stop; isRunning tracks that state.
 */
package com.ixvovex.pro.dataSession;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.datasession.DataSession;
import com.ixvovex.pro.armi.datasession.PRODataSessionServiceSkeleton;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import java.util.List;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * ArmiService entry point for getting data session information
 */
@Component()
public class Armi2DataSessionService extends PRODataSessionServiceSkeleton implements SmartLifecycle {

	/**
	 * The same constant names the event logger and is used for both registering and unregistering
	 * with the server.
	 */
	public static final String SERVICE_NAME = "PRODataSessionService";

	private boolean isRunning;

	@Inject
	private IPROServer proServer;

	@Inject
	private ServiceMethodExecutor executor;

	@Inject
	private ILogEventAppender auditLogger;

	@Inject
	private DataSessionService dataSessionService;

	@Override
	public List<DataSession> GetAllDataSessions(PROTicket proTicket) throws TimeOutException, UserException {
		return executor.execute(proTicket, () -> dataSessionService.getAllDataSessions());
	}

	@Override
	public int TerminateSession(PROTicket proTicket, String sessionId) throws UserException {
		// The ticket goes to the executor and also to the service, whose implementation uses it to
		// check admin rights.
		return executor.execute(proTicket, () -> dataSessionService.terminateSession(proTicket, sessionId));
	}

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	@Override
	public void stop(Runnable runnable) {
		stop();
		// Spring's lifecycle processor waits for this callback during shutdown, so it has to run
		// after stopping.
		runnable.run();
	}

	@Override
	public void start() {
		setLogger(new StandardEventLogger(SERVICE_NAME, auditLogger));
		proServer.registerArmiService(SERVICE_NAME, this);
		isRunning = true;
	}

	@Override
	public void stop() {
		proServer.unregisterArmiService(SERVICE_NAME, this);
		isRunning = false;
	}

	@Override
	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public int getPhase() {
		// Highest phase, so Spring starts this bean after all others and stops it first.
		return Integer.MAX_VALUE;
	}

}
