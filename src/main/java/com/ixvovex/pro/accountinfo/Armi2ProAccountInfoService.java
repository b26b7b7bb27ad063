/*
 * Exposes the account-info service over ARMI under the name PROAccountInfoService. On lifecycle
 * start it installs an audit event logger and registers itself with the server; on stop it
 * unregisters. Each remote call is handed, with its ticket, to the shared method executor together
 * with a call to the local account-info service.
 */
package com.ixvovex.pro.accountinfo;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.server.AccountInfoServiceSkeleton;
import com.ixvovex.pro.armi.server.KeyValuePair;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component("armi2ProAccountInfoService")
public class Armi2ProAccountInfoService extends AccountInfoServiceSkeleton implements SmartLifecycle {
	private static final String SERVICE_NAME = "PROAccountInfoService";
	private boolean isRunning;

	@Inject private IPROServer proServer;
	@Inject private IAccountInfoService accountInfoService;
	@Inject private ServiceMethodExecutor executor;
	@InjectLogger private Logger logger;
	@Inject
	private ILogEventAppender auditLogger;


	@Override
	public List<KeyValuePair> RetrieveAccountInfo(PROTicket ticket) throws TimeOutException, UserException {
		// The executor receives the ticket alongside the call to the local service and returns the
		// list that call produces.
		return executor.execute(ticket, () -> accountInfoService.RetrieveAccountInfo(ticket));
	}

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	@Override
	public void stop(Runnable r) {
		stop();
		r.run();
	}

	@Override
	public void start() {
		// The event logger is set before registration, so it is in place when the skeleton is
		// registered with the core.
		setLogger(new StandardEventLogger(SERVICE_NAME, this.auditLogger));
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
		// Phase 3 makes this bean start after the server, whose phase is Integer.MIN_VALUE, and
		// stop before it.
		return 3;
	}
}
