/*
 * Messaging queues with the generic operations and batch deletion by queue id.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.PROMessagingQueue;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;

public interface IPROMessagingQueueDao extends IGenericDao<PROMessagingQueue> {

    /**
     * Redeclares the generic create, typed to PROMessagingQueue.
     */
    @Override
    PROMessagingQueue create(PROMessagingQueue entity) throws DaoException;

    void deleteBatch(List<String> queueIds);
}
