/*
 * Persistence access for messaging-queue entries, built on the generic DAO. Each new entry gets a
 * fresh identifier and a creation timestamp before the insert is handed to the parent, and many
 * entries are removed with one bulk statement instead of one delete per id.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.IPROMessagingQueueDao;
import com.ixvovex.pro.data.entities.PROMessagingQueue;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.persistence.Query;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component("PROMessagingQueueDao")
public class PROMessagingQueueDao  extends  GenericDao<PROMessagingQueue> implements IPROMessagingQueueDao
{

    @Override
    public PROMessagingQueue create(PROMessagingQueue entity) throws DaoException {

        // A random UUID with its hyphens kept becomes the id, replacing any id already set on the
        // entity.
        entity.setId(UUID.randomUUID().toString());
        // The creation time is stored as text in year-month-day hour:minute:second form, in the
        // JVM's default time zone.
        entity.setDateCreated(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return super.create(entity);

    }

    @Override
    public void deleteBatch(List<String> queueIds) {
        // delete all given ids with a single bulk query

        if( !queueIds.isEmpty()) {
            String queryString = "DELETE FROM " + type.getSimpleName() + " m WHERE m.id in "
                    + createStringFrom(queueIds);

            // A bulk JPQL delete runs directly in the database, so entities already loaded in the
            // persistence context are not updated by it.
            Query query = em.createQuery(queryString);
            query.executeUpdate();
        }
    }
}
