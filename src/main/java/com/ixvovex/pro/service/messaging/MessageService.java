package com.ixvovex.pro.service.messaging;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.messaging.PROMessageData;
import com.ixvovex.pro.data.entities.PROMessagingQueue;
import com.ixvovex.pro.exceptions.ServiceException;

/**
 * Contract for persisting a messaging message straight to storage, bypassing backend routing,
 * keyed by the message id carried in the data.
 */
public interface MessageService {

    /**
     * Saves a message directly to the DB, updating it when a message with the same id already exists.
     * This does NOT try to route it to the backend.
     * 
     * Works in a completely separate transaction
     *
     * @param ticket The callee ticket
     * @param message the message
     * @param calleeQueue The callee queue
     * @throws ServiceException if the message body is empty or in case of reading/writing errors
     * @return The ID of the created or updated message
     */
    String saveDirectlyIfNotExists(PROTicket ticket, PROMessageData message, PROMessagingQueue calleeQueue) throws ServiceException;
}
