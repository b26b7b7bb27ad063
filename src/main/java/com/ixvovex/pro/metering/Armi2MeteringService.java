/*
 * Exposes metering telemetry as a remote service: onTelemetry passes the ticket and session
 * activity to the injected MeteringService through the ServiceMethodExecutor's executeSilent. As a
 * Spring SmartLifecycle bean it starts automatically, installs an event logger named after
 * SERVICE_NAME, then registers itself with the server under that name; stop unregisters it and
 * clears the running flag. Phase Integer.MAX_VALUE makes Spring start it after lower-phase beans
 * and stop it before them.
 */
package com.ixvovex.pro.metering;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.metering.MeteringServiceSkeleton;
import com.ixvovex.pro.armi.metering.SessionActivity;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component
public class Armi2MeteringService extends MeteringServiceSkeleton implements SmartLifecycle {
	public static final String SERVICE_NAME = "PROMeteringService";

	@Inject
	private IPROServer proServer;
	@Inject
	private ServiceMethodExecutor executor;
	@Inject
	private MeteringService meteringService;
	@Inject
	private ILogEventAppender auditLogger;

	private boolean isRunning;

	@Override
	public void onTelemetry(PROTicket pt, SessionActivity sa) {
		executor.executeSilent(pt, () -> meteringService.onTelemetry(pt, sa));
	}

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	@Override
	public void stop(Runnable callback) {
		stop();
		// Spring waits for this callback during shutdown, so it must run after the synchronous
		// stop.
		callback.run();
	}

	@Override
	public void start() {
		// The logger is set first so it is already in place once the service is registered.
		super.setLogger(new StandardEventLogger(SERVICE_NAME, auditLogger));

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
		return Integer.MAX_VALUE; // Indicates we do not want to start services using this bean until the rest of the application is running properly.
	}
}
