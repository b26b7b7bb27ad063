/*
 * Versions of one storage object: counted, deleted together, listed by page, and the last version
 * reference.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.PROStorageObject;
import com.ixvovex.pro.data.entities.PROStorageObjectVersion;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;

public interface IPROStorageObjectVersionDao extends IGenericDao<PROStorageObjectVersion> {
    /**
     * Returns a boxed Long, unlike the primitive long of the generic countAll.
     */
    Long countAll(PROStorageObject object);

    int deleteAll(PROStorageObject object);

    List<PROStorageObjectVersion> getAll(PROStorageObject object, int offset, int limit);

    PROStorageObjectVersion getLastVersionReference(PROStorageObject object) throws DaoException;
}
