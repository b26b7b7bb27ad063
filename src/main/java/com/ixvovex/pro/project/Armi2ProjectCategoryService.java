/*
 * Remote front for project categories: each call passes the ticket and a lambda over
 * ProjectCategoryService to the ServiceMethodExecutor, with API keys accepted under the PublishApp
 * scope. Create, Update and Delete go through executeAsRootAdminWithAPIKeySupport, while the
 * listing uses executeWithAPIKeySupport, so reads and writes take different executor paths. start
 * sets a StandardEventLogger named ProjectCategoryService and registers the bean with the server
 * under that name; stop unregisters it.
 */
package com.ixvovex.pro.project;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.project.Category;
import com.ixvovex.pro.armi.project.ProjectCategoryServiceSkeleton;
import com.ixvovex.pro.common.IxvovexDefs;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import java.util.List;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component
public class Armi2ProjectCategoryService extends ProjectCategoryServiceSkeleton implements SmartLifecycle {

	@Inject
	private ProjectCategoryService service;
	@Inject
	private ServiceMethodExecutor executor;
	@Inject
	private IPROServer proServer;
	@Inject
	private ILogEventAppender auditLogger;

	private boolean isRunning;
	private static final String SERVICE_NAME = "ProjectCategoryService";

	@Override
	public Category Create(PROTicket ticket, String value) throws UserException {
		return executor.executeAsRootAdminWithAPIKeySupport(ticket, () -> service.create(ticket, value), IxvovexDefs.APIKeyScope.PublishApp);
	}

	@Override
	public List<Category> ListAllOrderedByValue(PROTicket ticket) throws UserException {
		// The ticket goes only to the executor, because the listing itself takes no ticket and
		// returns the categories sorted by value.
		return executor.executeWithAPIKeySupport(ticket, () -> service.listAllOrderedByValue(), IxvovexDefs.APIKeyScope.PublishApp);
	}

	@Override
	public Category Update(PROTicket ticket, Category projectCategory) throws UserException {
		return executor.executeAsRootAdminWithAPIKeySupport(ticket, () -> service.update(ticket, projectCategory), IxvovexDefs.APIKeyScope.PublishApp);
	}

	@Override
	public void Delete(PROTicket ticket, String id) throws UserException {
		executor.executeAsRootAdminWithAPIKeySupport(ticket, () -> service.delete(ticket, id), IxvovexDefs.APIKeyScope.PublishApp);
	}

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	@Override
	public void stop(Runnable r) {
		stop();
		// The callback runs after unregistering so that Spring's shutdown is not left waiting on
		// this bean.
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
		// Phase 0 starts this bean before beans with higher phases, such as the metering front at
		// Integer.MAX_VALUE, and stops it after them.
		return 0;
	}



}
