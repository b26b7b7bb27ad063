/*
 * Finds or creates the SessionRun record for a metered session, keyed by session id.
 * updateOrElseInsert first looks the id up through findBySessionId, and it builds and persists a
 * new row from the ticket, characteristics and memory limit only when none exists. Both methods
 * depend on the CriteriaBuilder taken from the entity manager in postConstructor, so neither may
 * run before the container has called it.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.metering.SessionCharacteristics;
import com.ixvovex.pro.data.dao.SessionRunDao;
import com.ixvovex.pro.data.entities.SessionRun;
import com.ixvovex.pro.data.entities.SessionRun_;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class SessionRunDaoImpl extends GenericDao<SessionRun> implements SessionRunDao {

    /**
     * Set once in postConstructor and shared by every criteria query this DAO builds; it is null
     * until then.
     */
    CriteriaBuilder builder;

    @PostConstruct
    public void postConstructor() {
        builder = em.getCriteriaBuilder();
    }

    @Override
    public SessionRun updateOrElseInsert(Long clientAccountId,
                                         PROTicket ticket,
                                         SessionCharacteristics sessionCharacteristics,
                                         long memoryLimit
    ) throws DaoException {
        Optional<SessionRun> optionalSessionRun = findBySessionId(sessionCharacteristics.id);
        // An existing run is returned as stored, and none of the arguments, including memoryLimit,
        // are written to it.
        if (optionalSessionRun.isPresent()) {
            return optionalSessionRun.get();
        }
        SessionRun sr = new SessionRun();
        sr.setClientAccountId(clientAccountId);
        sr.setEnv(ticket.user.environment);
        sr.setUsername(ticket.user.username);
        sr.setApp(sessionCharacteristics.app);
        sr.setAppVersion(sessionCharacteristics.appVersion);
        sr.setSessionId(sessionCharacteristics.id);
        sr.setSessionType(sessionCharacteristics.type);
        sr.setMemoryLimit(memoryLimit);
        return create(sr);
    }


    @Override
    public Optional<SessionRun> findBySessionId(String sessionId) throws DaoException {
        CriteriaQuery<SessionRun> criteriaQuery = builder.createQuery(SessionRun.class);
        Root<SessionRun> rootCriteria = criteriaQuery.from(SessionRun.class);
        criteriaQuery.select(rootCriteria);

        // Both sides are lowercased, so "ABC" finds a row stored as "abc"; a null sessionId throws
        // NullPointerException at toLowerCase.
        Predicate sessionIdClause = builder.equal(builder.lower(rootCriteria.get(SessionRun_.sessionId)), sessionId.toLowerCase());
        criteriaQuery.where(sessionIdClause);
        TypedQuery<SessionRun> query = em.createQuery(criteriaQuery);
        return getOptional(query, "sessionId");
    }
}
