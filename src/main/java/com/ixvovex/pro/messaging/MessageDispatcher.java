/*
 * Hands payloads to the IProMessageListener on one background thread. submit pushes them onto a
 * SynchronizedQueue. The thread created by start pops each payload, opens its execution context,
 * calls dispatchMessageToOtherSessions and closes the context. stop terminates the queue and joins
 * the thread, and the loop exits when pop returns null.
 */
package com.ixvovex.pro.messaging;

import com.ixvovex.pro.common.SynchronizedQueue;
import com.ixvovex.pro.common.context.ExecutionContextManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MessageDispatcher class.
 *
 * Used to dispatch messages to the running sessions
 * on a separate thread.
 */
public class MessageDispatcher implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(MessageDispatcher.class);

    private Thread threadMsgProcessor;

    private final SynchronizedQueue<MessagingPayload> msgQueue;

    private final IProMessageListener  msgListener;

    MessageDispatcher(IProMessageListener msgListener) {
        this.msgListener = msgListener;
        msgQueue = new SynchronizedQueue<>(false, 20);
    }

    public void start() {
        threadMsgProcessor=new Thread(this);
        threadMsgProcessor.setName("MessageDispatcher");
        threadMsgProcessor.start();
    }

    public void stop() {
        // terminate the queue so the thread stops
        msgQueue.terminate();
        // wait for thread to end
        if ( threadMsgProcessor != null ) {
            try {
                // If the join is interrupted, the exception is swallowed and the thread reference
                // is kept.
                threadMsgProcessor.join();
                threadMsgProcessor = null;
            }
            catch(InterruptedException e) {
            }
        }
    }

    @Override
    public void run()
    {
        logger.info("started");

        // Each failure is logged and the loop goes on, so one bad message does not end the thread.
        while ( true )
        {
            try  {
                MessagingPayload msg = msgQueue.pop();
                if(msg==null) {
                    // no more messages to handle
                    break;
                }
                msg.unwrapExecutionContext();
                ExecutionContextManager.startContext(msg.unwrapExecutionContext());
                msgListener.dispatchMessageToOtherSessions(msg.unwrapPROTicket(), msg.unwrapPROMessageData());
            }
            catch ( Exception e) {
                logger.error("exception during message handling:", e);
            }
            finally {
                // This runs on every pass, including the last one that breaks on null, so
                // endContext is called even when no context was started.
                ExecutionContextManager.endContext();
            }
        }
        logger.info("exiting");
    }

    void submit(MessagingPayload msg) {
        msgQueue.push(msg);
    }
}
