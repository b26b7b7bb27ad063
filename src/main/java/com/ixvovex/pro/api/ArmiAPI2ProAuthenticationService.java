/*
 * Publishes a remote login service. Once started, it registers itself with the PRO server under
 * its service name. Login runs the PRO authentication through the shared executor and returns the
 * resulting ticket as Base64 text from the converter.
 */
package com.ixvovex.pro.api;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.api.Api.AuthenticationServiceSkeleton;
import com.ixvovex.pro.authentication.IAuthenticationService;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component("armiAPI2ProAuthenticationService")
public class ArmiAPI2ProAuthenticationService extends AuthenticationServiceSkeleton implements SmartLifecycle {
	
	private static final String SERVICE_NAME = "API-AuthenticationService-1.0";
	private boolean isRunning;

	@Inject
	private IPROServer proServer;
	@Inject
	private IAuthenticationService authenticationService;
	@Inject
	private ServiceMethodExecutor executor;
	@Inject
	private ILogEventAppender auditLogger;
	@Inject
	private IAPIConverter apiConverter;

	/**
	 * The executor receives the caller's DNS name instead of a ticket, because no ticket exists
	 * before login. The ticket conversion runs inside the executor together with the login.
	 */
	public String Login(String dnsName, String environment, String username, String password) throws TimeOutException, UserException {
		return executor.execute(dnsName, () -> apiConverter.Ticket_toAPI(this.authenticationService.Login(environment, username, password)));
	}

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	@Override
	public void stop(Runnable onStop) {
		this.stop();
		onStop.run();
	}

	@Override
	public void start() {
		// The audit logger is set before registration, so calls that arrive right after the
		// service is registered are already logged.
		setLogger(new StandardEventLogger(SERVICE_NAME, auditLogger));
		proServer.registerArmiService(SERVICE_NAME, this);
		this.isRunning = true;
	}

	@Override
	public void stop() {
		proServer.unregisterArmiService(SERVICE_NAME, this);
		this.isRunning = false;
	}

	@Override
	public boolean isRunning() {
		return this.isRunning;
	}

	@Override
	public int getPhase() {
		return 2;
	}
}
