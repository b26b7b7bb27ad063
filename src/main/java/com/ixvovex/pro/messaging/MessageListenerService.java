/*
 * Receives message requests from messaging sessions and delivers them in one of two ways.
 * writeToDatabaseAndJMS validates the target queue, stores non-live messages and publishes a
 * MessagingPayload through JMS. dispatchMessageToOtherSessions instead pushes the message straight
 * to the remote listener of each of the queue's connections. Both paths first look up the sender's
 * connection, validate the queue through getCalleeQueue, and pass any UserException to
 * handleError, which sends the sender a receipt with the error code when the sender is known.
 * Listeners for senders and receivers both come from the shared remoteMessageListeners registry,
 * keyed by connection, and NotifyMessageReceipt marks a message read only when asked to remove it.
 */
package com.ixvovex.pro.messaging;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.messaging.IMessageListenerService;
import com.ixvovex.pro.armi.messaging.PROMessageData;
import com.ixvovex.pro.armi.messaging.PROMessageId;
import com.ixvovex.pro.authentication.PermissionService;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.dao.IPROMessagingConnectionDao;
import com.ixvovex.pro.data.dao.IPROMessagingQueueDao;
import com.ixvovex.pro.data.entities.PROMessagingConnection;
import com.ixvovex.pro.data.entities.PROMessagingQueue;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.messaging.MessageService;

import jakarta.inject.Inject;

import java.util.Set;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("messageListenerService")
public class MessageListenerService extends LifecycleBeanWithMessageSupport implements IProMessageListener {
  @Inject
  private IPROMessagingQueueDao queueDao;
  @Inject
  private IPROMessagingConnectionDao connectionDao;
  @Inject
  private IMessagingService messagingService;
  @Inject
  private MessageService messageService;
  /**
   * Registry of remote listener stubs keyed by connection; a connection with no entry gets no
   * receipts or deliveries.
   */
  @Inject
  private IRemoteMessageListenerManager remoteMessageListeners;
  /**
   * convertAndSend with only a payload publishes to the template's default destination.
   */
  @Inject
  private JmsTemplate messagingJmsTemplate;
  @Inject
  private PermissionService permissionService;
  
  @Override
  @Transactional(rollbackFor = { UserException.class })
  public void dispatchMessageToOtherSessions(PROTicket ticket, PROMessageData message) {
    logger.debug("dispatchMessageToOtherSessions: " + message.messageId.msgId + ", queue " + message.messageId.queueId);
        
    mlDispatchMessageToOtherSessions(ticket, message);
  }
  
  @Override
  @Transactional(rollbackFor = { UserException.class })
  public void writeToDatabaseAndJMS(PROTicket ticket, PROMessageData message) {
    logger.debug("writeToDatabaseAndJMS: " + message.messageId.msgId + ", queue " + message.messageId.queueId);
 
    mlWriteToDatabaseAndJMS(ticket, message);
  }
  
  @Override
  @Transactional(rollbackFor = { UserException.class })
  public void NotifyMessageReceipt(PROTicket ticket, PROMessageId messageId, int error_code, boolean remove) throws TimeOutException,
      UserException {
    logger.debug("NotifyMessageReceipt: " + messageId.msgId);
    
    mlNotifyMessageReceipt(ticket, messageId, remove);
  }
  
  /**
   * Order matters: the queue is validated before anything is stored or published, so an invalid or
   * closed queue, or a failed permission check, produces only an error receipt. A live message to
   * a queue with no connections gets a receipt with error code 0 and remove false, and is then
   * neither stored nor published. If the sender's connection is unknown, it falls through and is
   * published anyway, still unstored. Example: flags 8 with an empty queue and a known sender
   * returns at the notify; flags 0 is saved if absent and then published.
   */
  private void mlWriteToDatabaseAndJMS(PROTicket ticket, PROMessageData messageData) {
    PROMessagingConnection callerConnection = null;
    // A DAO failure leaves callerConnection null, which only suppresses receipts to the sender;
    // processing continues.
    try {
      callerConnection = connectionDao.find(messageData.messageId.connectionId);
    }
    catch (DaoException e) {
      // cope with connection not existing anymore
    }

    boolean error = false;
    int errorCode = 0;
    String errorMessage = "";
    try {
      PROMessagingQueue calleeQueue = getCalleeQueue(ticket, messageData.messageId.queueId);

      Set<PROMessagingConnection> calleeConnections = calleeQueue.getConnections();
      if (isLiveMessage(messageData) && (calleeConnections == null || calleeConnections.isEmpty())) {
        if (callerConnection != null) {

          logger.debug(messageSource.getMessage(MessageSupport.Message.PROMSG_PROM_NOTSENTLIVE + ": " + messageData.messageId.queueId));

          notifyMessageReceipt(callerConnection, ticket, messageData.messageId, 0, false);
          return;
        }
      }

      if (!isLiveMessage(messageData)) {
        messageService.saveDirectlyIfNotExists(ticket, messageData, calleeQueue);
      }

      // The payload captures the current execution context and ticket so they travel with the
      // message.
      messagingJmsTemplate.convertAndSend(new MessagingPayload(ExecutionContextManager.getContext(), ticket, messageData));
    }
    catch (UserException e) {
      error = true;
      errorCode = e.getErrorCode();
      errorMessage = e.getMessage();
    }

    handleError(ticket, messageData, callerConnection, error, errorCode, errorMessage);

  }

  /**
   * Each callee connection's listener gets the message separately, and sendAsyncMessage logs and
   * swallows per-connection failures, so one dead listener does not stop delivery to the rest. The
   * sender is then told of success with error code 0 and remove true.
   */
  private void mlDispatchMessageToOtherSessions(PROTicket ticket, PROMessageData messageData) {
    PROMessagingConnection callerConnection = null;
    try {
      callerConnection = connectionDao.find(messageData.messageId.connectionId);
    }
    catch (DaoException e) {
      // cope with connection not existing anymore
    }

    boolean error = false;
    int errorCode = 0;
    String errorMessage = "";
    try {
      PROMessagingQueue calleeQueue = getCalleeQueue(ticket, messageData.messageId.queueId);
      Set<PROMessagingConnection> calleeConnections = calleeQueue.getConnections();
      for (PROMessagingConnection calleeConnection : calleeConnections) {
        sendAsyncMessage(calleeConnection, ticket, messageData);
      }

      if (callerConnection != null) {
        IMessageListenerService listener = remoteMessageListeners.get(callerConnection);
        if (listener != null) {
          try {
            listener.NotifyMessageReceipt(ticket, messageData.messageId, 0, true);
          }
          catch (ConnectionException ex) {
            // A lost connection is removed from the registry so later lookups find no listener for
            // it.
            logger.warn("listener connection '" + callerConnection.getId() + "' lost, removing it from notification list");
            remoteMessageListeners.remove(callerConnection);
          }
        }
      }

      logger.debug(messageSource.getMessage(MessageSupport.Message.PROMSG_PROM_SENTCONTENT, calleeQueue.getId()));
    }
    catch (UserException e) {
      error = true;
      errorCode = e.getErrorCode();
      errorMessage = e.getMessage();
    }

    handleError(ticket, messageData, callerConnection, error, errorCode, errorMessage);
  }

  /**
   * Runs at the end of both paths. With error false it does nothing, and with no known sender the
   * failure is only logged. Otherwise the sender gets a receipt with the UserException's code and
   * remove true.
   */
  private void handleError(PROTicket ticket, PROMessageData messageData, PROMessagingConnection callerConnection, boolean error,
                           int errorCode, String errorMessage) {
    if (error) {
      logger.error(errorMessage);
      PROMessageId messageId = messageData.messageId;
      if (callerConnection != null) {
        notifyMessageReceipt(callerConnection, ticket, messageId, errorCode, true);
      }
    }
  }

  // bit 8 of the flags marks a live message
  private static boolean isLiveMessage(PROMessageData messageData) {
    // Example: flags 9 gives 9 & 8 = 8, a live message; flags 7 gives 0, a stored message.
    return ((messageData.flags & 8) > 0);
  }

  /**
   * Only a remove request has an effect: the single message id is wrapped in a one-element array
   * for MarkAsRead.
   */
  private void mlNotifyMessageReceipt(PROTicket ticket, PROMessageId messageId, boolean remove) throws UserException,
      TimeOutException {
    if (remove) {
      messagingService.MarkAsRead(ticket, new String[] {messageId.msgId});
    }
  }

  public int getPhase() {
    return -1;
  }

  /**
   * Checks run in a fixed order: missing queue, then closed queue, then the permission check
   * against the queue's authorization. The first two throw a ServiceException, each with its own
   * code. A DAO failure counts as a missing queue, and any positive closed value counts as closed.
   */
  private PROMessagingQueue getCalleeQueue(PROTicket ticket, String queueId) throws UserException {
    PROMessagingQueue calleeQueue = null;
    try {
      calleeQueue = queueDao.find(queueId);
    } catch (DaoException e) {
      // handle below
    }
    if (calleeQueue == null) {
      throw new ServiceException(MessageSupport.Message.PROMSG_PROM_MSGINVQUEUE.getCode(),
              messageSource.getMessage(MessageSupport.Message.PROMSG_PROM_ERR),
              messageSource.getMessage(MessageSupport.Message.PROMSG_PROM_MSGINVQUEUE, queueId));
    }
    if (calleeQueue.getClosed() > 0) {
      throw new ServiceException(MessageSupport.Message.PROMSG_PROM_MSGCLOSEDQUEUE.getCode(),
              messageSource.getMessage(MessageSupport.Message.PROMSG_PROM_ERR),
              messageSource.getMessage(MessageSupport.Message.PROMSG_PROM_MSGCLOSEDQUEUE, queueId));
    }

    permissionService.checkPermission(8, calleeQueue.getAuthorization(), ticket, MessageSupport.Message.PROMSG_PROM_QUEUEAUTH_W.getCode(),
            messageSource.getMessage(MessageSupport.Message.PROMSG_PROM_ERR),
            messageSource.getMessage(MessageSupport.Message.PROMSG_PROM_QUEUEAUTH_W));
    return calleeQueue;
  }

  /**
   * Every exception from the lookup or the remote call is logged and swallowed, so a failed
   * receipt never interrupts the caller's path. Unlike the dispatch path, this leaves the listener
   * registered.
   */
  private void notifyMessageReceipt(PROMessagingConnection callerConnection, PROTicket ticket, PROMessageId proMessageId, int errorCode, boolean remove) {
    try {
      IMessageListenerService listener = remoteMessageListeners.get(callerConnection);
      if (listener != null) {
        listener.NotifyMessageReceipt(ticket, proMessageId, errorCode, remove);
      }
    } catch (Exception e) {
      logger.error("Could not notify message receipt message for callerConnection "
          + callerConnection.getId() + " about message " + proMessageId.msgId + " with errorCode " + errorCode + " and b " + remove, e);
    }
  }

  /**
   * Connections with no registered listener are skipped silently; any failure is logged and
   * swallowed so the caller's loop goes on.
   */
  private void sendAsyncMessage(PROMessagingConnection calleeConnection, PROTicket ticket, PROMessageData proMessageData) {
    try {
      IMessageListenerService listener = remoteMessageListeners.get(calleeConnection);
      if (listener != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("sending msg with msgId='{}' to '{}'", proMessageData.messageId, calleeConnection.getId());
        }
        listener.SendAsyncMessage(ticket, proMessageData);
        logger.debug("Msg {} sent", proMessageData.messageId);
      }
    } catch (Exception e) {
      logger.error("Could not notify message receipt message for calleeConnection "
          + calleeConnection.getId() + " about message " + proMessageData.messageId.msgId, e);
    }
  }
}
