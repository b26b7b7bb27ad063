/*
 * Spring component giving data-session lookups by hash, by project and by user, plus a create that
 * runs in a transaction of its own. Each query is JPQL built from the generic DAO's entity type
 * and entity manager. The hash lookup goes through the inherited getOptional to produce an
 * Optional, while the project and user lookups return every matching row as a list, empty when
 * nothing matches.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.DataSessionDao;
import com.ixvovex.pro.data.entities.DataSession;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.persistence.TypedQuery;
import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class DataSessionDaoImpl extends GenericDao<DataSession> implements DataSessionDao {

    @Override
    public Optional<DataSession> getByDataSessionHash(String hash) throws DaoException {
        // Both sides are lowercased, so a hash given in upper or lower case finds the same
        // session.
        final TypedQuery<DataSession> query = em.createQuery("FROM " + type.getSimpleName() + " s where lower(s.dataSessionHash) = lower(:hash)", type);
        query.setParameter("hash", hash);

        return getOptional(query, hash);
    }

    @Override
    public List<DataSession> getByProject(PROPublishingProject project) {
        final TypedQuery<DataSession> query = em.createQuery("FROM " + type.getSimpleName() + " s where s.project = :project", type);
        query.setParameter("project", project);

        return query.getResultList();
    }

    @Override
    public List<DataSession> getByUser(PROAuthenticationUser user) {
        final TypedQuery<DataSession> query = em.createQuery("FROM " + type.getSimpleName() + " s where s.user = :user", type);
        query.setParameter("user", user);

        return query.getResultList();
    }

    /**
     * REQUIRES_NEW suspends any caller transaction and commits this create on its own, so the new
     * session stays stored even if the caller's transaction later rolls back; this holds only for
     * calls through the container proxy.
     */
    @Transactional(value = Transactional.TxType.REQUIRES_NEW)
    @Override
    public DataSession createDataSessionNow(DataSession dataSession) throws DaoException {
        return this.create(dataSession);
    }

}
