/*
 * Messaging messages: unread messages per queue, existence check by id, and deletion per queue.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.PROMessagingMessage;
import com.ixvovex.pro.data.entities.PROMessagingQueue;

import java.util.List;

public interface IPROMessagingMessageDao extends IGenericDao<PROMessagingMessage> {

    List<PROMessagingMessage> getUnreadMessagesByQueue(PROMessagingQueue PROMessagingQueue);

    boolean exists(String id);

    void deleteMessagesByQueue(PROMessagingQueue PROMessagingQueue);

}
