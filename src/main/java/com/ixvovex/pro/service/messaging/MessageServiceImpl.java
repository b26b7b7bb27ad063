/*
 * Stores an incoming message straight into the messaging tables without routing it anywhere else.
 * The service method rejects an empty body, then builds the entity from the message data, the
 * sender user resolved from the ticket, and the given queue. It updates or creates that entity
 * depending on whether its id is already stored. The logger and messageSource used here come from
 * the base class.
 */
package com.ixvovex.pro.service.messaging;

import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.messaging.PROMessageData;
import com.ixvovex.pro.data.dao.IPROAuthenticationUserDao;
import com.ixvovex.pro.data.dao.IPROMessagingMessageDao;
import com.ixvovex.pro.data.entities.PROMessagingMessage;
import com.ixvovex.pro.data.entities.PROMessagingQueue;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;

import jakarta.inject.Inject;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MessageServiceImpl extends LifecycleBeanWithMessageSupport implements MessageService {

    @Inject
    private IPROAuthenticationUserDao userDao;

    @Inject
    private IPROMessagingMessageDao messageDao;

    /**
     * REQUIRES_NEW suspends any caller transaction, so this save commits or rolls back on its own,
     * whatever the caller's transaction later does.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public String saveDirectlyIfNotExists(PROTicket ticket, PROMessageData messageData, PROMessagingQueue calleeQueue) throws ServiceException {
        // ArrayUtils.isEmpty is true for both a null and a zero-length body, so either is rejected
        // before any DAO call.
        if (ArrayUtils.isEmpty(messageData.messageBody)) {
            throw new ServiceException(MessageSupport.Message.PROMSG_PROM_EMPTYCONTENT.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROM_ERR),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROM_EMPTYCONTENT));
        }

        try {
            // build the message entity ourselves, then either update or create it

            PROMessagingMessage message = new PROMessagingMessage(messageData.messageId.msgId);
            message.setFlags(messageData.flags);
            message.setMessageData(messageData.messageBody);
            message.setSender(userDao.getUser(ticket.user.entity));
            message.setQueue(calleeQueue);

            String msgId = messageData.messageId.msgId;

            // Existence is judged by id alone, so saving id "m1" twice updates the first record
            // with the second call's flags, body, sender and queue.
            if (messageDao.exists(msgId)) {
                logger.warn("Message with id {} exists, updating it", msgId);
                message = messageDao.update(message);
            } else {
                logger.debug("Creating new message for id {}", msgId);
                message = messageDao.create(message);
            }
            return message.getId();
        } catch (DaoException e) {
            // DAO failures are converted through the inherited createServiceException, so callers
            // only see ServiceException.
            throw createServiceException(e);
        }
    }

    @Override
    public int getPhase() {
        return 0;
    }

}
