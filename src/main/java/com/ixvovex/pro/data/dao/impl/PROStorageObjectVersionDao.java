package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.IPROStorageObjectVersionDao;
import com.ixvovex.pro.data.entities.PROStorageObject;
import com.ixvovex.pro.data.entities.PROStorageObjectVersion;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.DaoException;
import com.google.common.collect.Iterables;

import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Hibernate PROStorageObjectVersionDao class.
 */
@Component("PROStorageObjectVersionDao")
public class PROStorageObjectVersionDao extends GenericDao<PROStorageObjectVersion> implements IPROStorageObjectVersionDao {

    /** {@inheritDoc} */
    @Override
    public PROStorageObjectVersion create(PROStorageObjectVersion objectVersion) throws DaoException {
        // generate PK
        objectVersion.setId(UUID.randomUUID().toString());
        // set timeStamp in date created, formatted in UTC
        Date currentDate = new Date();
        // SimpleDateFormat takes the default zone at construction, so the formatter's own zone
        // is set to UTC; the JVM-wide default is left untouched.
        TimeZone utc = TimeZone.getTimeZone("UTC");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(utc);
        String sqlNowDate = formatter.format(currentDate);
        objectVersion.setDateCreated(sqlNowDate);
        // may throw DaoException
        return super.create(objectVersion);
    }

    /** {@inheritDoc} */
    @Override
    public Long countAll(PROStorageObject object) {
        TypedQuery<Long> query = em.createQuery("SELECT COUNT(o) FROM " + type.getSimpleName() + " o WHERE o.object = :obj", Long.class);
        query.setParameter("obj", object);
        return query.getSingleResult();
    }

    /** {@inheritDoc} */
    @Override
    public int deleteAll(PROStorageObject object) {
        Query query = em.createQuery("DELETE FROM " + type.getSimpleName() + " o WHERE o.object = :obj");
        query.setParameter("obj", object);
        return query.executeUpdate();
    }

    /** {@inheritDoc} */
    @Override
    public PROStorageObjectVersion getLastVersionReference(PROStorageObject object) throws DaoException {
        if (object == null) {
            throw new DaoException(MessageSupport.Message.PROMSG_PROS_OBJINV.getCode(), MessageSupport.Message.PROMSG_PROS_OBJINV);
        }
        // Versions are ordered newest first and limited to one, so this returns the latest version
        // or null when none exist; ties within the same second are arbitrary.
        return Iterables.getOnlyElement(getAllDesc(object, 0, 1), null);
    }

    /**
     * get all desc.
     *
     * @param object PROStorageObject.
     * @param start start index.
     * @param maxRecords maximum number of records.
     * @return list of PROStorageObjectVersion.
     */
    private List<PROStorageObjectVersion> getAllDesc(PROStorageObject object, int start, int maxRecords) {
        TypedQuery<PROStorageObjectVersion> query = em.createQuery("FROM " + type.getSimpleName() + " o WHERE o.object = :obj ORDER BY o.dateCreated desc", type);
        query.setParameter("obj", object);

        // Add start index
        query.setFirstResult(start);

        // Only set the result constraint if specified.
        if (maxRecords > 0) {
            // A maxRecords of zero or less means no limit.
            query.setMaxResults(maxRecords);
        }
        return query.getResultList();
    }

    /** {@inheritDoc} */
    @Override
    public List<PROStorageObjectVersion> getAll(PROStorageObject object, int start, int maxRecords) {
        TypedQuery<PROStorageObjectVersion> query = em.createQuery("FROM " + type.getSimpleName() + " o WHERE o.object = :obj ORDER BY o.dateCreated asc", type);
        query.setParameter("obj", object);

        // Add start index
        query.setFirstResult(start);

        // Only set the result constraint if specified.
        if (maxRecords > 0) {
            query.setMaxResults(maxRecords);
        }
        return query.getResultList();
    }

}
