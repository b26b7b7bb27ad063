/*
 * Decouples callers from message handling by using one background thread. SendAsyncMessage and
 * NotifyMessageReceipt only enqueue a message tagged with the caller's current execution context.
 * run pops messages in FIFO order, reinstates each one's context, and hands data messages to
 * writeToDatabaseAndJMS and result messages to NotifyMessageReceipt on the listener. start must be
 * called before anything queued is processed, and stop ends the loop and waits for the thread.
 */
package com.ixvovex.pro.messaging;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.messaging.PROMessageData;
import com.ixvovex.pro.armi.messaging.PROMessageId;
import com.ixvovex.pro.common.context.ExecutionContextManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MessageProcessor implements Runnable {
  private static final Logger logger = LoggerFactory.getLogger(MessageProcessor.class);

  private final IProMessageListener msgListener;
  private final MessageQueue msgQueue;
  private Thread threadMsgProcessor;

  MessageProcessor(IProMessageListener msgListener) {
    this.msgListener = msgListener;
    this.msgQueue = new MessageQueue();
  }

  public void start() {
    threadMsgProcessor = new Thread(this);
    threadMsgProcessor.setName("MessageProcessor");
    threadMsgProcessor.start();
  }

  /**
   * Terminating first wakes the blocked pop so join can return; if join is interrupted, the thread
   * reference is kept.
   */
  public void stop() {
    if (msgQueue != null)
      msgQueue.terminate();

    if (threadMsgProcessor != null) {
      try {
        threadMsgProcessor.join();
        threadMsgProcessor = null;
      } catch (InterruptedException e) {
        // ignore
      }
    }
  }

  @Override
  public void run() {
    logger.info("started");

    // The high-water warning fires once per crossing: with a limit of 20, a size of 21 logs a
    // warning, larger sizes stay quiet, and dropping back to 20 or less logs recovery.
    boolean warnedAboutQueueLength = false;
    int warnQueueSize = 20;
    while (true) {
      try {
        if (msgQueue.size() > warnQueueSize) {
          if (!warnedAboutQueueLength) {
            logger.warn("queue size {} exceeds high water mark {}", msgQueue.size(), warnQueueSize);
            warnedAboutQueueLength = true;
          }
        } else {
          if (warnedAboutQueueLength) {
            logger.info("queue size {} is within high watermark {} again", msgQueue.size(), warnQueueSize);
            warnedAboutQueueLength = false;
          }
        }

        // Blocks until a message arrives; null means the queue was terminated, so the loop ends
        // even if messages are still queued.
        final IPROMessage msg = msgQueue.pop();
        if (msg == null)
          break;

        ExecutionContextManager.startContext(msg.getExecutionContext());

        switch (msg.getType()) {
          case Data:
            DataMessage dataMsg = (DataMessage) msg;
            msgListener.writeToDatabaseAndJMS(dataMsg.getTicket(), dataMsg.getData());
            break;

          case Result:
            ResultMessage resultMsg = (ResultMessage) msg;
            msgListener.NotifyMessageReceipt(resultMsg.getTicket(), resultMsg.getMessageId(),
                resultMsg.getErrorCode(), resultMsg.shouldRemove());
        }
      } catch (Exception e) {
        // Failures are logged per message so one bad message does not stop the thread, and
        // endContext in finally clears the context before the next message.
        logger.error("exception during message handling:", e);
      } finally {
        ExecutionContextManager.endContext();
      }
    }
    logger.info("exiting");
  }

  public void SendAsyncMessage(PROTicket ticket, PROMessageData message) {
    msgQueue.push(new DataMessage(ExecutionContextManager.getContext(), ticket, message));
  }

  public void NotifyMessageReceipt(PROTicket ticket, PROMessageId messageId, int error_code, boolean remove) {
    msgQueue.push(new ResultMessage(ExecutionContextManager.getContext(), ticket, messageId, error_code, remove));
  }
}
