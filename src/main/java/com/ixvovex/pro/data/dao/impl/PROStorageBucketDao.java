/*
 * Stores storage buckets as a tree in which each bucket has an optional parent and a label that is
 * unique among its siblings, compared without case. The criteria builder, set once after
 * injection, feeds exists, getBucket and both getBuckets methods, which all filter through
 * getWherePredicate and getParentPredicate; a parent that is null or has no id stands for the top
 * level. create checks uniqueness with exists before assigning an id and creation time. delete
 * clears a bucket's objects and their versions before the bucket itself, and getBucketPath walks
 * up the parents to rebuild the label path.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.IPROStorageBucketDao;
import com.ixvovex.pro.data.entities.PROStorageBucket;
import com.ixvovex.pro.data.entities.PROStorageBucket_;
import com.ixvovex.pro.data.entities.PROStorageObject;
import com.ixvovex.pro.data.entities.PROStorageObjectVersion;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Hibernate PROStorageBucketDao class.
 */
@Component("PROStorageBucketDao")
public class PROStorageBucketDao extends GenericDao<PROStorageBucket> implements IPROStorageBucketDao {
    /**
     * Set by postConstructor after the entity manager is injected; every criteria method here uses
     * it, so it must not be read before then.
     */
    CriteriaBuilder builder;

    /**
     * CriteriaBuilder initialisation.
     */
    @PostConstruct
    public void postConstructor() {
        builder = em.getCriteriaBuilder();
    }

    /** {@inheritDoc} */
    @Override
    public PROStorageBucket create(PROStorageBucket bucket) throws DaoException {
        PROStorageBucket parent = bucket.getParent();
        String label = bucket.getLabel();
        // Duplicates are checked per parent and without case, so "Data" is refused under a parent
        // that already holds "data".
        if (exists(parent, label)) {
            throw new DaoException(MessageSupport.Message.PROMSG_PROAI_GRPEXIST.getCode(), MessageSupport.Message.PROMSG_PROAI_USREXIST, parent, label);
        }
        // generate PK
        String uuidStr = UUID.randomUUID().toString();
        // Random UUID text becomes the primary key, assigned here rather than by the database.
        bucket.setId(uuidStr);
        // set timeStamp in date created
        String sqlNowDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Creation time is stored as text in the JVM's default time zone.
        bucket.setDateCreated(sqlNowDate);
        // may throw DaoException
        return super.create(bucket);
    }

    /** {@inheritDoc} */
    @Override
    public boolean exists(PROStorageBucket parent, String label) {
        CriteriaQuery<Long> criteria = builder.createQuery(Long.class);
        // Create count query so that the result is type long
        criteria.select(builder.count(criteria.from(PROStorageBucket.class)));
        Root<PROStorageBucket> storageBucketRoot = criteria.from(PROStorageBucket.class);
        Predicate wherePredicate = getWherePredicate(storageBucketRoot, parent, label);

        criteria.where(wherePredicate);
        // A count above zero means some bucket under this parent already has the label.
        return em.createQuery(criteria).getSingleResult() > 0;
    }

    /** {@inheritDoc} */
    @Override
    public void delete(PROStorageBucket bucket) {
        // Delete all objects inside the bucket, together with their versions.
        TypedQuery<PROStorageObject> query = em.createQuery("FROM " + PROStorageObject.class.getSimpleName() + " o WHERE o.bucket = :bucket", PROStorageObject.class);
        query.setParameter("bucket", bucket);
        // Each object's versions are removed by a bulk delete before the object itself, and every
        // object goes before the bucket, so no version or object row is left pointing at a removed
        // row.
        for (PROStorageObject object : query.getResultList()) {
            Query versionQuery = em.createQuery("DELETE FROM " + PROStorageObjectVersion.class.getSimpleName() + " o WHERE o.object = :obj");
            versionQuery.setParameter("obj", object);
            versionQuery.executeUpdate();
            em.remove(object);
        }
        em.remove(bucket);
    }

    /** {@inheritDoc} */
    @Override
    public String[] getBucketPath(PROStorageBucket bucket) throws DaoException {
        List<String> pathList = new ArrayList<>();
        getBucketPath(bucket, pathList);
        // Labels come out root first: for bucket "c" under "b" under top-level "a", the result is
        // ["a", "b", "c"].
        return pathList.toArray(new String[pathList.size()]);
    }

    /**
     * get bucket path.
     *
     * @param bucket bucket.
     * @param pathList list with paths.
     * @throws DaoException error occurred.
     */
    private void getBucketPath(PROStorageBucket bucket, List<String> pathList) throws DaoException {
        // Create the path while the parent is not null
        pathList.add(0, bucket.getLabel());
        // Each call prepends its own label before recursing to the parent, which puts the root
        // label at index 0. Recursion stops at the bucket with no parent.
        if (bucket.getParent() != null) {
            getBucketPath(bucket.getParent(), pathList);
        }
    }

    /**
     * get bucket.
     *
     * @param parent parent bucket.
     * @param label label.
     * @return PROStorageBucket.
     * @throws DaoException error occurred.
     */
    @Override
    public PROStorageBucket getBucket(PROStorageBucket parent, String label) throws DaoException {
        CriteriaQuery<PROStorageBucket> criteria = builder.createQuery(PROStorageBucket.class);
        Root<PROStorageBucket> storageBucketRoot = criteria.from(PROStorageBucket.class);
        criteria.select(storageBucketRoot);
        Predicate wherePredicate = getWherePredicate(storageBucketRoot, parent, label);
        criteria.where(wherePredicate);

        List<PROStorageBucket> buckets = em.createQuery(criteria).getResultList();
        // Exactly one match is returned. More than one, or none, raises a DaoException whose
        // detail is the parent id, or "null" at the top level, joined to the label with "/".
        if (buckets != null && buckets.size() == 1) {
            return buckets.get(0);
        }
        if (buckets != null && buckets.size() > 1) {
            throw new DaoException(MessageSupport.Message.PROMSG_DAO_MULTOBJECTEXIST.getCode(), MessageSupport.Message.PROMSG_DAO_MULTOBJECTEXIST, "bucket", (parent == null ? "null" : parent.getId()) + "/" + label);
        } else {
            throw new DaoException(MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode(), MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST, "bucket", (parent == null ? "null" : parent.getId()) + "/" + label);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<PROStorageBucket> getBuckets(PROStorageBucket parent) {
        CriteriaQuery<PROStorageBucket> criteria = builder.createQuery(PROStorageBucket.class);
        Root<PROStorageBucket> storageBucketRoot = criteria.from(PROStorageBucket.class);
        criteria.select(storageBucketRoot);
        // A null label leaves out the label filter, so every direct child of the parent is
        // returned.
        Predicate wherePredicate = getWherePredicate(storageBucketRoot, parent, null);

        criteria.where(wherePredicate);

        return em.createQuery(criteria).getResultList();
    }

    /** {@inheritDoc} */
    @Override
    public List<PROStorageBucket> getBuckets(PROStorageBucket parent, int start, int maxRecords) {
        // Create query
        CriteriaQuery<PROStorageBucket> criteria = builder.createQuery(PROStorageBucket.class);
        Root<PROStorageBucket> storageBucketRoot = criteria.from(PROStorageBucket.class);
        criteria.select(storageBucketRoot);
        Predicate wherePredicate = getWherePredicate(storageBucketRoot, parent, null);
        criteria.where(wherePredicate);

        // Add start index
        TypedQuery<PROStorageBucket> query = em.createQuery(criteria);
        // start skips that many matches before the page begins.
        query.setFirstResult(start);

        // Only set the result constraint if specified.
        if (maxRecords > 0) {
            query.setMaxResults(maxRecords);
        }
        return query.getResultList();
    }

    /**
     * Get wherePredicate.
     *
     * @param storageBucketRoot PROStorageBucket Root.
     * @param parent parent PROStorageBucket.
     * @param label label.
     * @return wherePredicate.
     */
    private Predicate getWherePredicate(Root<PROStorageBucket> storageBucketRoot, PROStorageBucket parent, String label) {
        Predicate parentPredicate = getParentPredicate(parent, storageBucketRoot);
        // An empty or null label means no label filter. Otherwise the stored label is lowered in
        // the query and the argument in Java, so the match ignores case.
        if (StringUtils.isNotEmpty(label)) {
            Predicate labelClause = builder.equal(builder.lower(storageBucketRoot.get(PROStorageBucket_.label)), label.toLowerCase());
            return builder.and(labelClause, parentPredicate);
        } else {
            return builder.and(parentPredicate);
        }
    }

    /**
     * Get PROStorage bucket parent predicate.
     *
     * @param parent parent PROStorageBucket.
     * @param storageBucketRoot PROStorageBucket Root.
     * @return Predicate parent predicate.
     */
    private Predicate getParentPredicate(PROStorageBucket parent, Root<PROStorageBucket> storageBucketRoot) {
        Predicate parentClause;
        // A parent with no id has no row to compare against, so it is treated like null and
        // selects top-level buckets whose parent column is null.
        if (parent != null && parent.getId() != null) {
            parentClause = builder.equal(storageBucketRoot.get(PROStorageBucket_.parent), parent);
        } else {
            parentClause = storageBucketRoot.get(PROStorageBucket_.parent).isNull();
        }
        return parentClause;
    }
}
