/*
 * Serves the PRO license customer text as a remote service. On Spring lifecycle start it installs
 * an audit event logger and then registers this skeleton with the PRO server under SERVICE_NAME.
 * Stop unregisters it. Each PROLicenseInfo call goes through the shared ServiceMethodExecutor,
 * which is given the caller's dnsName and a supplier that returns the value LicenseServerService
 * holds.
 */
package com.ixvovex.pro.license;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.license.PROLicenseServiceSkeleton;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * The Armi2 implementation of the PROLicenseService interface, which provides
 * the PRO license information.
 */
@Component
public class Armi2ProLicenseService extends PROLicenseServiceSkeleton implements SmartLifecycle {
	public static final String SERVICE_NAME = "PROLicenseService";

	@Inject
	private LicenseServerService licenseServerService;

	@Inject
	private IPROServer proServer;

	@Inject
	private ServiceMethodExecutor executor;

	@Inject
	private ILogEventAppender auditLogger;

	private boolean isRunning;

	@Override
	public String PROLicenseInfo(final String dnsName) throws TimeOutException, UserException {
		return executor.execute(dnsName, (() -> licenseServerService.getProLicenseInfo()));
	}

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	@Override
	public void stop(Runnable runnable) {
		stop();
		// Spring waits for this callback to finish an asynchronous stop; here stopping is
		// synchronous, so the callback runs right after it.
		runnable.run();
	}

	@Override
	public void start() {
		// The logger is set before registration, so it is already in place once the service is
		// reachable through the server.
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
		// Spring starts SmartLifecycle beans in ascending phase order and stops them in descending
		// order. This bean therefore starts after lower phases, such as LicenseServerServiceImpl
		// at phase 0, and stops before them.
		return Integer.MAX_VALUE;
	}
}
