/*
 * Exposes PRO connection and queue management to API clients. Every method first decodes the
 * Base64 ticket through the converter, then runs the PRO call inside the shared executor with that
 * ticket and returns the call's result. CreateConnection also wraps the client's listener so that
 * messages the PRO side sends reach it in API form. Registration with the PRO server follows start
 * and stop.
 */
package com.ixvovex.pro.api;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.api.Api.ConnectionInfo;
import com.ixvovex.pro.armi.api.Api.IMessageListenerService;
import com.ixvovex.pro.armi.api.Api.MessagingServiceSkeleton;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.common.ServiceMethodExecutor;
import com.ixvovex.pro.messaging.IMessagingService;

import jakarta.inject.Inject;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component("armiAPI2ProMessagingService")
public class ArmiAPI2ProMessagingService extends MessagingServiceSkeleton implements SmartLifecycle {
	
	private static final String SERVICE_NAME = "API-MessagingService-1.0";

	private boolean isRunning;

	@Inject
	private IPROServer proServer;

	@Inject
	private IMessagingService messageService;

	@Inject
	private ServiceMethodExecutor executor;

	@Inject
	private ILogEventAppender auditLogger;

	@Inject
	private IAPIConverter apiConverter;

	/**
	 * The ticket is decoded outside the executor, so a malformed ticket throws before the executor
	 * is invoked.
	 */
	public int TerminateConnection(String apiTicket, String connectionId) throws TimeOutException, UserException {
		PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
		return executor.execute(ticket, () -> this.messageService.TerminateConnection(connectionId));
	}

	/**
	 * The listener wrapper is built before the executor runs. The returned ConnectionInfo carries
	 * the PRO connection id, with the converter's own listener as its remote.
	 */
	public ConnectionInfo CreateConnection(String apiTicket, IMessageListenerService messageListenerService) throws TimeOutException, UserException{
		PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
		com.ixvovex.pro.armi.messaging.IMessageListenerService proMessageListener = apiConverter.MessageListenerService_fromAPI(messageListenerService);
		return executor.execute(ticket, () ->  apiConverter.ConnectionInfo_toAPI(this.messageService.CreateConnection(proMessageListener)));
	}

	/**
	 * Of the queue methods, only this one also passes the ticket on to the PRO service.
	 */
	public int AddQueueToConnection(String apiTicket, String queueId, String connectionId) throws TimeOutException, UserException {
		PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
		return executor.execute(ticket, () ->  this.messageService.AddQueueToConnection(ticket, queueId, connectionId));
	}

	public int RemoveQueueFromConnection(String apiTicket, String queueId, String connectionId) throws TimeOutException, UserException {
		PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
		return executor.execute(ticket, () ->  this.messageService.RemoveQueueFromConnection(queueId, connectionId));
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
		return this.isRunning;
	}

	@Override
	public int getPhase() {
		// Phase 3 means this bean starts after the phase 2 converter and authentication beans and
		// stops before them.
		return 3;
	}
}
