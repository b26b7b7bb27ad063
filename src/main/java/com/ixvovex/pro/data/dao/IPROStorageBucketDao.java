/*
 * Storage buckets nested under a parent bucket: lookup by name, paged listing, path, and existence
 * check.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.PROStorageBucket;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;

public interface IPROStorageBucketDao extends IGenericDao<PROStorageBucket> {

    PROStorageBucket getBucket(PROStorageBucket bucket, String name) throws DaoException;

    List<PROStorageBucket> getBuckets(PROStorageBucket bucket) throws DaoException;

    List<PROStorageBucket> getBuckets(PROStorageBucket bucket, int start, int maxRecords) throws DaoException;

    String[] getBucketPath(PROStorageBucket bucket) throws DaoException;

    boolean exists(PROStorageBucket bucket, String name);

    /**
     * With an argument typed as PROStorageBucket, Java picks this overload over the generic
     * delete(Object).
     */
    void delete(PROStorageBucket bucket);

}
