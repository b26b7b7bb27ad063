/*
 * Phase-3 Spring lifecycle bean that owns a MessageDispatcher over the injected
 * IProMessageListener. start creates and starts the dispatcher, stop shuts it down and drops it,
 * and handleMessage queues payloads on it.
 */
package com.ixvovex.pro.messaging;

import jakarta.inject.Inject;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component("messageHandler")
public class MessageHandler implements SmartLifecycle {

    @Inject
    private IProMessageListener messageListener;

    private MessageDispatcher messageDispatcher;

    private boolean isRunning;

    public void handleMessage(MessagingPayload msgPayload) {
        // This only works between start and stop; outside that window the dispatcher field is
        // null.
        messageDispatcher.submit(msgPayload);
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(Runnable runnable) {
        stop();
        runnable.run();
    }

    @Override
    public void start() {
        this.messageDispatcher = new MessageDispatcher(messageListener);
        this.messageDispatcher.start();
        this.isRunning = true;
    }

    @Override
    public void stop() {
        this.isRunning = false;

        // Clears the running flag before the blocking dispatcher stop, which waits for the worker
        // thread to end.
        this.messageDispatcher.stop();
        this.messageDispatcher = null;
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
