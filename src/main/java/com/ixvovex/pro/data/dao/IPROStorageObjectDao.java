/*
 * Storage objects within a bucket: lookup by name, counting, paged listing, and existence check.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.PROStorageBucket;
import com.ixvovex.pro.data.entities.PROStorageObject;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;

public interface IPROStorageObjectDao extends IGenericDao<PROStorageObject> {

    PROStorageObject getObject(PROStorageBucket bucket, String name) throws DaoException;

    long getObjectsCount(PROStorageBucket bucket);

    /**
     * Paged with offset and limit, in the same style as getObjectsCount.
     */
    List<PROStorageObject> getObjects(PROStorageBucket bucket, int offset, int limit);

    boolean exists(PROStorageBucket bucket, String name);
}
