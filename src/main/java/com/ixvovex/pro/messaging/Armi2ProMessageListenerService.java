/*
 * Exposes an ARMI listener endpoint named PROMessagingListener, which hands sent messages and
 * receipt notices to a MessageProcessor built over the injected IProMessageListener. Spring starts
 * it automatically in phase 3. start creates and starts the processor, installs the audit event
 * logger and registers the service with the server, and stop undoes these steps in reverse order.
 * Both remote calls run through executeSilent with the caller's ticket.
 */
package com.ixvovex.pro.messaging;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.messaging.MessageListenerServiceSkeleton;
import com.ixvovex.pro.armi.messaging.PROMessageData;
import com.ixvovex.pro.armi.messaging.PROMessageId;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component("armi2ProMessageListenerService")
public class Armi2ProMessageListenerService extends MessageListenerServiceSkeleton implements SmartLifecycle {

    public static final String SERVICE_NAME = "PROMessagingListener";

    // Lifecycle support
    private boolean isRunning;

    @Inject
    private IPROServer proServer;

    @Inject
    private IProMessageListener messageListener;

    /**
     * This field is only set between start and stop; stop clears it to null.
     */
    private MessageProcessor messageProcessor;

    @Inject
    private ServiceMethodExecutor executor;

    @Inject
    ILogEventAppender auditLogger;

	@Override
    public void SendAsyncMessage(PROTicket ticket, PROMessageData message) {
	    // Don't throw exceptions in case of queue's being missing or permisison denied,
	    // just log the event
		executor.executeSilent(ticket, () -> this.messageProcessor.SendAsyncMessage(ticket, message));
	}

	@Override
    public void NotifyMessageReceipt(PROTicket ticket, PROMessageId message, int error_code, boolean remove) {
	    // Don't throw exceptions in case of queue's being missing or permisison denied,
	    // just log the event
		executor.executeSilent(ticket, () -> this.messageProcessor.NotifyMessageReceipt(ticket, message, error_code, remove));
	}

    @Override
    public boolean isAutoStartup() {
        return true;
    }
    @Override
    public void stop(Runnable runnable) {
        stop();
        // The callback runs after the synchronous stop and tells Spring that this stop has
        // completed.
        runnable.run();
    }
    @Override
    public void start() {
        // The processor is created and started before registration, so it is already running by
        // the time the service can be reached under SERVICE_NAME.
        this.messageProcessor = new MessageProcessor(this.messageListener);
        this.messageProcessor.start();
        setLogger(new StandardEventLogger(SERVICE_NAME, auditLogger));
        this.proServer.registerArmiService(SERVICE_NAME, this);
        isRunning = true;
    }
    @Override
    public void stop() {
        isRunning = false;
        // Unregisters before stopping the processor, which is the reverse of the order used in
        // start.
        this.proServer.unregisterArmiService(SERVICE_NAME, this);
        this.messageProcessor.stop();
        this.messageProcessor =null;
    }
    @Override
    public boolean isRunning() {
        return isRunning;
    }
    @Override
    public int getPhase() {
        return 3;
    }

}
