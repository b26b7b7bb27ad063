/*
 * Queries the session resources of one account through the entity manager and helpers of
 * GenericDao; the lookup by name goes through getOptional, which turns more than one match into an
 * error instead of picking one.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.SessionResourceDao;
import com.ixvovex.pro.data.entities.SessionResource;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class SessionResourceDaoImpl extends GenericDao<SessionResource> implements SessionResourceDao {

    @Override
    public List<SessionResource> findByAccount(Long accountId) {
        // Sorted by name in the query itself, so callers get the same order on every call.
        final TypedQuery<SessionResource> query = em.createQuery(
                "FROM " + type.getSimpleName() + " s WHERE s.accountId = :accountId ORDER BY s.name", type);
        query.setParameter("accountId", accountId);
        return query.getResultList();
    }

    @Override
    public Optional<SessionResource> findByAccountAndName(Long accountId, String name) throws DaoException {
        final TypedQuery<SessionResource> query = em.createQuery(
                "FROM " + type.getSimpleName() + " s WHERE s.accountId = :accountId AND s.name = :name", type);
        query.setParameter("accountId", accountId);
        query.setParameter("name", name);
        // The key only labels the error message, e.g. account 7 and name "Printer" give
        // "7/Printer"; two matching rows make getOptional throw DaoException.
        return getOptional(query, accountId + "/" + name);
    }
}
