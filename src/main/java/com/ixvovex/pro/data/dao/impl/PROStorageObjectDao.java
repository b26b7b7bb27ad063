package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.IPROStorageObjectDao;
import com.ixvovex.pro.data.dao.IPROStorageObjectVersionDao;
import com.ixvovex.pro.data.entities.PROStorageBucket;
import com.ixvovex.pro.data.entities.PROStorageObject;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.DaoException;
import com.google.common.collect.Iterables;

import jakarta.inject.Inject;
import jakarta.persistence.TypedQuery;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Hibernate PROStorageObjectDao class.
 */
@Component("PROStorageObjectDao")
public class PROStorageObjectDao extends GenericDao<PROStorageObject> implements IPROStorageObjectDao {

    /**
     * IPROStorageObjectVersionDao.
     */
    @Inject
    IPROStorageObjectVersionDao objectVersionDao;

    /** {@inheritDoc} */
    @Override
    public PROStorageObject create(PROStorageObject object) throws DaoException {
        PROStorageBucket parent = object.getBucket();
        String label = object.getLabel();
        // Labels are unique per bucket regardless of case.
        if (exists(parent, label)) {
            throw new DaoException(MessageSupport.Message.PROMSG_PROS_OBJEXISTS.getCode(), MessageSupport.Message.PROMSG_PROS_OBJEXISTS, parent, label);
        }
        // generate PK
        String uuidStr = UUID.randomUUID().toString();
        object.setId(uuidStr);
        String sqlNowDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        object.setDateCreated(sqlNowDate);
        // may throw DaoException
        return super.create(object);
    }

    /** {@inheritDoc} */
    @Override
    public boolean exists(PROStorageBucket parent, String label) {
        // COUNT returns a Long, so the result is never null.
        TypedQuery<Long> query = em.createQuery("SELECT COUNT(o) FROM " + type.getSimpleName() + " o WHERE " + bucketClause(parent) + " AND lower(label) = lower(:label)", Long.class);
        setBucket(query, parent);
        query.setParameter("label", label);
        Long number = query.getSingleResult();
        return number > 0L;
    }

    /** {@inheritDoc} */
    @Override
    public PROStorageObject getObject(PROStorageBucket parent, String label) throws DaoException {
        String sql;
        // root bucket is NULL
        if (parent.getId() == null) {
            sql = "FROM " + type.getSimpleName() + " WHERE bucket is null AND lower(label) = lower(:label)";
        } else {
            sql = "FROM " + type.getSimpleName() + " WHERE bucket = :parent AND lower(label) = lower(:label)";
        }
        TypedQuery<PROStorageObject> query = em.createQuery(sql, PROStorageObject.class);
        if (parent.getId() != null) {
            query.setParameter("parent", parent);
        }
        query.setParameter("label", label);
        List<PROStorageObject> objects = query.getResultList();
        if (!objects.isEmpty()) {
            // Throws if more than one object matches the label in this bucket.
            return Iterables.getOnlyElement(objects);
        } else {
            throw new DaoException(MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode(), MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST, "object", parent.getId() + "/" + label);
        }
    }

    /** {@inheritDoc} */
    @Override
    public long getObjectsCount(PROStorageBucket parent) {
        TypedQuery<Long> query = em.createQuery("SELECT COUNT(o) FROM " + type.getSimpleName() + " o WHERE " + bucketClause(parent), Long.class);
        setBucket(query, parent);
        return query.getSingleResult();
    }

    /** {@inheritDoc} */
    @Override
    public List<PROStorageObject> getObjects(PROStorageBucket parent, int start, int maxRecords) {
        // Create query
        TypedQuery<PROStorageObject> query = em.createQuery("FROM " + type.getSimpleName() + " o WHERE " + bucketClause(parent) + " ORDER BY o.dateCreated asc", PROStorageObject.class);
        setBucket(query, parent);

        // Add start index
        query.setFirstResult(start);

        // Only set the result constraint if specified.
        if (maxRecords > 0) {
            query.setMaxResults(maxRecords);
        }
        return query.getResultList();
    }

    /**
     * The root bucket (null or without id) has no row: its objects have no bucket, which "= :parent" never
     * matches.
     */
    private static String bucketClause(PROStorageBucket parent) {
        return (parent == null || parent.getId() == null) ? "o.bucket is null" : "o.bucket = :parent";
    }

    private static void setBucket(TypedQuery<?> query, PROStorageBucket parent) {
        if (parent != null && parent.getId() != null) {
            query.setParameter("parent", parent);
        }
    }
}
