/*
 * Reads and updates PROSessionRequest entities through JPQL built on the entity's simple name. It
 * covers lookups by id, by age or by active status, a soft delete that clears queues and marks
 * sessions deleted, and a hard delete. Ids are lowercased and compared with lower(s.id) everywhere
 * except in hardDelete, which matches them exactly.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.IPROSessionRequestDao;
import com.ixvovex.pro.data.entities.IxvovexSessionState;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * @see IPROSessionRequestDao
 */
@Component(value = "PROSessionRequestDao")
public class PROSessionRequestDao extends GenericDao<PROSessionRequest> implements IPROSessionRequestDao {


    @Override
    public List<PROSessionRequest> getAllById(String[] ids) {
        String whereClause = "";
        if (ArrayUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        boolean idsSpecified = areSpecified(ids);
        if (idsSpecified) {
            whereClause = " WHERE lower(s.id) in (:ids)";
        }
        String orderClause = " ORDER BY s.dateCreated";
        TypedQuery<PROSessionRequest> query = em.createQuery("FROM " + type.getSimpleName() + " s" + whereClause + orderClause, PROSessionRequest.class);
        if (idsSpecified) {
            query.setParameter("ids", lowerCased(Arrays.asList(ids)));
        }
        return query.getResultList();
    }

    private static List<String> lowerCased(Collection<String> ids) {
        List<String> result = new ArrayList<>(ids.size());
        for (String id : ids) {
            result.add(StringUtils.lowerCase(id, Locale.ROOT));
        }
        return result;
    }

    // A single "*" stands for all sessions
    private boolean areSpecified(String[] ids) {
        return ids.length != 1 || !"*".equals(ids[0]);
    }

    @Override
    public List<PROSessionRequest> getCreatedBefore(Date date, int maxResults) throws DaoException {
        // Returns at most maxResults sessions created strictly before date whose status is not the
        // AS_DELETED ordinal; the date is bound as formatted text.
        String queryString = "FROM " + type.getSimpleName() + " s WHERE "+
                                " s.dateCreated < :dateCreated " +
                                "AND s.status <> :deleted";
        String dateCreated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        TypedQuery<PROSessionRequest> query = em.createQuery(queryString, PROSessionRequest.class);
        query.setParameter("dateCreated", dateCreated);
        query.setParameter("deleted", IxvovexSessionState.AS_DELETED.ordinal());
        query.setMaxResults(maxResults);
        return query.getResultList();
    }

    @Override
    public Optional<PROSessionRequest> findBySessionId(String sessionId) throws DaoException {
        // The parameter is lowercased inside the query, so the id matches case-insensitively
        // without lowercasing in Java.
        TypedQuery<PROSessionRequest> query = em.createQuery("FROM " + type.getSimpleName() + " s where lower(s.id) = lower(:sessionId)", type);
        query.setParameter("sessionId", sessionId);
        return getOptional(query, sessionId);
    }

    @Override
    public List<PROSessionRequest> getAllActive() {
        TypedQuery<PROSessionRequest> query = em.createQuery("FROM " + type.getSimpleName() + " s where s.status in (:statuses)", type);
        // Active means initializing, ready, running or closing; statuses are stored as ordinals,
        // so reordering IxvovexSessionState changes these values.
        query.setParameter("statuses", Arrays.asList(IxvovexSessionState.AS_INITIALIZING.ordinal(), IxvovexSessionState.AS_READY.ordinal(), IxvovexSessionState.AS_RUNNING.ordinal(), IxvovexSessionState.AS_CLOSING.ordinal()));
        return query.getResultList();
    }

    @Override
    public void cleanup(List<String> ids) {
        // Empty input or a lone "*" does nothing, so the wildcard never marks every session
        // deleted.
        if (ids.isEmpty() || (ids.size() == 1 && ids.get(0).equals("*"))) {
            return;
        }

        // Soft delete: the row stays, its queues are cleared, autoClose is reset to 0 and status
        // becomes the AS_DELETED ordinal.
        String queryString = "UPDATE " + type.getSimpleName() + " s " +
                "SET s.clientQueue = NULL, s.workerQueue = NULL, s.autoClose = 0, status = :deleted " +
                "WHERE lower(s.id) in (:ids)";
        Query query = em.createQuery(queryString);
        query.setParameter("deleted", IxvovexSessionState.AS_DELETED.ordinal());
        query.setParameter("ids", lowerCased(ids));
        // A JPQL bulk update bypasses the persistence context, so entities already loaded keep
        // their old field values; flush then sends pending changes to the database.
        query.executeUpdate();
        em.flush();
    }

    @Override
    public void hardDelete(List<String> ids) {
        // Unlike cleanup, a lone "*" here is taken as a literal id, and ids are matched
        // case-sensitively.
        if (ids.isEmpty()) {
            return;
        }
        Query query = em.createQuery("DELETE FROM " + type.getSimpleName() + " s WHERE s.id IN :ids");
        query.setParameter("ids", ids);
        query.executeUpdate();
        em.flush();
    }
}
