/*
 * Remote front for a user's projects and environments: each call hands the ticket and a lambda
 * over UserProjectService to the ServiceMethodExecutor. The first three calls use plain execute.
 * GetFullProjectInfo uses executeWithAPIKeySupport with the PublishApp scope, making it the only
 * call here on the API-key path. start installs a StandardEventLogger named UserProjectService and
 * registers the bean under that name; stop unregisters it, and phase 0 places it among the
 * earlier-started beans.
 */
package com.ixvovex.pro.project;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROEnvInfo;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.project.FullProjectInfo;
import com.ixvovex.pro.armi.project.UserProjectServiceSkeleton;
import com.ixvovex.pro.common.IxvovexDefs;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import java.util.List;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component
public class Armi2UserProjectService extends UserProjectServiceSkeleton implements SmartLifecycle{

	@Inject
	private UserProjectService service;
	@Inject
	private ServiceMethodExecutor executor;
	@Inject
	private IPROServer proServer;
	@Inject
	private ILogEventAppender auditLogger;

	private boolean isRunning;
	private static final String SERVICE_NAME = "UserProjectService";

	@Override
	public List<FullProjectInfo> GetAvailableProjects(PROTicket ticket) throws TimeOutException, UserException {
		// The ticket is passed twice: once to the executor, and once into the lambda, because the
		// service method takes the caller's ticket as its argument.
		return executor.execute(ticket, () -> service.getAvailableProjects(ticket));
	}

	@Override
	public boolean IsAdminInSomeEnvironment(PROTicket ticket) throws TimeOutException, UserException {
		return executor.execute(ticket, () -> service.isAdminInSomeEnvironment(ticket));
	}

	@Override
	public List<PROEnvInfo> GetEnvironmentListReadableByUser(PROTicket ticket) throws TimeOutException, UserException {
		return executor.execute(ticket,()-> service.getEnvironmentListReadableByUser(ticket));
	}

	@Override
	public FullProjectInfo GetFullProjectInfo(PROTicket ticket, String appName, String appVersion) throws TimeOutException, UserException {
		return executor.executeWithAPIKeySupport(ticket,() ->service.getFullProjectInfo(ticket, appName, appVersion), IxvovexDefs.APIKeyScope.PublishApp);
	}

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	@Override
	public void stop(Runnable r) {
		stop();
		// The callback runs after unregistering because Spring's asynchronous shutdown waits for
		// it before going on.
		r.run();
	}

	@Override
	public void start() {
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
		return 0;
	}


}
