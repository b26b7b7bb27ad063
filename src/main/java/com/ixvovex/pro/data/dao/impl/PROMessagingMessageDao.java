/*
 * Queries messages by queue. It lists a queue's messages whose queued column is 1, tests whether a
 * message id exists by counting rows, and deletes all of a queue's messages with a single bulk
 * statement.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.IPROMessagingMessageDao;
import com.ixvovex.pro.data.entities.PROMessagingMessage;
import com.ixvovex.pro.data.entities.PROMessagingQueue;

import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Data access class for messages
 */
@Component("PROMessagingMessageDao")
public class PROMessagingMessageDao extends GenericDao<PROMessagingMessage>
        implements IPROMessagingMessageDao {

    /*
     * (non-Javadoc)
     * @see com.ixvovex.pro.data.dao.IPROMessagingMessageDao#
     * getUnreadMessagesByQueue(com.ixvovex.pro.data.entities.PROMessagingQueue)
     */
    @Override
    public List<PROMessagingMessage> getUnreadMessagesByQueue(PROMessagingQueue queue) {
        // Messages are selected when both the queue entity matches and queued equals 1. Messages
        // of the same queue with any other queued value are left out.
        TypedQuery<PROMessagingMessage> query = em.createQuery("SELECT m FROM " + type.getSimpleName() + " m" + " WHERE m.queue = :queue AND queued = 1",
                PROMessagingMessage.class);
        query.setParameter("queue", queue);
        return query.getResultList();
    }

    /*
     * (non-Javadoc)
     * @see com.ixvovex.pro.data.dao.IPROMessagingMessageDao#
     * exists(java.lang.String)
     */
    @Override
    public boolean exists(String messageId) {
        TypedQuery<Long> query = em.createQuery("SELECT COUNT(*) FROM " + type.getSimpleName() + " e WHERE id = :id", Long.class);
        query.setParameter("id", messageId);
        // Any count above zero means the id exists. Since the result is a count, a missing id
        // returns false rather than throwing.
        Long number = query.getSingleResult();
        return number > 0;
    }

    @Override
    public void deleteMessagesByQueue(PROMessagingQueue queue) {
        // This bulk DELETE skips the persistence context, so message entities already loaded for
        // this queue stay in memory after their rows are gone.
        final Query query = em.createQuery("DELETE FROM " + type.getSimpleName() + " m WHERE m.queue = :queue");
        query.setParameter("queue", queue);
        query.executeUpdate();
    }
}
