/*
 * Data sessions: generic operations, lookup by hash, listings per project or per user, and a
 * creation method.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.DataSession;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;
import java.util.Optional;

public interface DataSessionDao extends IGenericDao<DataSession> {
    /**
     * An empty Optional means no session has this hash.
     */
    Optional<DataSession> getByDataSessionHash(String dataSessionHash) throws DaoException;

    List<DataSession> getByProject(PROPublishingProject project);

    List<DataSession> getByUser(PROAuthenticationUser user);

    /**
     * Separate from the generic create; it may fail with a DaoException and returns a DataSession.
     */
    DataSession createDataSessionNow(DataSession dataSession) throws DaoException;
}
