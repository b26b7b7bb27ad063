/*
 * Looks up SessionNameMapping rows by either their session id or their session name, each through
 * a parameterised JPQL query on the inherited entity manager. Both methods bind the argument as a
 * named parameter and pass the query to the inherited getOptional, with the looked-up value as the
 * second argument.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.ISessionNameMappingDao;
import com.ixvovex.pro.data.entities.SessionNameMapping;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.persistence.TypedQuery;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class SessionNameMappingDao extends GenericDao<SessionNameMapping> implements ISessionNameMappingDao {

    @Override
    public Optional<SessionNameMapping> findBySessionId(String sessionId) throws DaoException {
        TypedQuery<SessionNameMapping> query = em.createQuery("FROM " + "SessionNameMapping" + " m WHERE m.sessionId = :sessionId", SessionNameMapping.class);
        query.setParameter("sessionId", sessionId);
        return getOptional(query, sessionId);
    }

    @Override
    public Optional<SessionNameMapping> findBySessionName(String sessionName) throws DaoException {
        TypedQuery<SessionNameMapping> query = em.createQuery("FROM " + "SessionNameMapping" + " m WHERE m.sessionName = :sessionName", SessionNameMapping.class);
        query.setParameter("sessionName", sessionName);
        return getOptional(query, sessionName);
    }

}
