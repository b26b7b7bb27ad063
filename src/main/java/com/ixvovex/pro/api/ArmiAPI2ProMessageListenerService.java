/*
 * Receives async messages from API clients and hands them to the PRO message listener after
 * converting the Base64 ticket and the message data to PRO form. Start registers the bean with the
 * PRO server and stop unregisters it. Phase 3 places it after the phase 2 beans at startup and
 * before them at shutdown.
 */
package com.ixvovex.pro.api;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.api.Api.MessageData;
import com.ixvovex.pro.armi.api.Api.MessageListenerServiceSkeleton;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.messaging.IMessageListenerService;
import com.ixvovex.pro.armi.messaging.PROMessageData;

import jakarta.inject.Inject;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component("armiAPI2ProMessageListenerService")
public class ArmiAPI2ProMessageListenerService extends MessageListenerServiceSkeleton implements SmartLifecycle{
	public static final String SERVICE_NAME = "API-MessagingListener-1.0";
	private boolean isRunning;
	@Inject
	private IPROServer proServer;
	@Inject
	private IMessageListenerService armi2ProMessageListener;
	@Inject
	private ILogEventAppender auditLogger;
	@Inject
	private
	IAPIConverter apiConverter;

	/**
	 * Conversion runs before anything is forwarded, so a malformed ticket fails here. A
	 * ConnectionException from the PRO listener is rethrown as an unchecked exception because this
	 * method declares no checked exceptions.
	 */
	public void SendAsyncMessage(String apiTicket, MessageData messageData) {
		PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
		PROMessageData proMessageData = apiConverter.MessageData_fromAPI(messageData);
		try {
			this.armi2ProMessageListener.SendAsyncMessage(ticket, proMessageData);
		} catch (ConnectionException e) {
			throw new RuntimeException("Unexpected Connection(Lost)Exception", e);
		}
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
		this.proServer.registerArmiService(SERVICE_NAME, this);
		this.isRunning = true;
	}

	@Override
	public void stop() {
		// The flag is cleared before the service is unregistered, the reverse of the order in
		// start.
		this.isRunning = false;
		this.proServer.unregisterArmiService(SERVICE_NAME, this);
	}

	@Override
	public boolean isRunning() {
		return this.isRunning;
	}

	@Override
	public int getPhase() {
		return 3;
	}
}
