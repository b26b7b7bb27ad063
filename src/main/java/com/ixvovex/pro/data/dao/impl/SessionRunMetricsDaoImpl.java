/*
 * Stores per-activity metrics for a session run, one row per pair of session id and activity name.
 * updateOrElseInsert looks the pair up through findBySessionIdAndName. It then either overwrites
 * duration and peak memory on the found row or inserts a new one. The criteria queries use a
 * builder taken from the entity manager in postConstructor, which the container must run first.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.armi.metering.Activity;
import com.ixvovex.pro.data.dao.SessionRunMetricsDao;
import com.ixvovex.pro.data.entities.SessionRun;
import com.ixvovex.pro.data.entities.SessionRunMetrics;
import com.ixvovex.pro.data.entities.SessionRunMetricsPK;
import com.ixvovex.pro.data.entities.SessionRunMetrics_;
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
public class SessionRunMetricsDaoImpl extends GenericDao<SessionRunMetrics> implements SessionRunMetricsDao {

    CriteriaBuilder builder;

    @PostConstruct
    public void postConstructor() {
        builder = em.getCriteriaBuilder();
    }

    @Override
    public SessionRunMetrics updateOrElseInsert(SessionRun sessionRun,
                                                Activity activity
    ) throws DaoException {
        Optional<SessionRunMetrics> optionalMetrics = findBySessionIdAndName(sessionRun.getSessionId(), activity.name);

        if (optionalMetrics.isPresent()) {
            SessionRunMetrics srm = optionalMetrics.get();
            srm.setDuration(activity.duration);
            srm.setPeakMemory(activity.peakMemory);
            // The instance passed to update is what gets returned, not any result of update
            // itself.
            update(srm);
            return srm;
        }
        SessionRunMetrics srm = new SessionRunMetrics();
        // The new row's session reference is the run's session id, matching the key used for the
        // lookup above; for session "S1" and activity "load", a second call finds this row and
        // only rewrites its duration and peak memory.
        srm.setSessionRunId(sessionRun.getSessionId());
        srm.setName(activity.name);
        srm.setDuration(activity.duration);
        srm.setPeakMemory(activity.peakMemory);

        return create(srm);
    }

    private Optional<SessionRunMetrics> findBySessionIdAndName(String sessionId, String name) throws DaoException {
        CriteriaQuery<SessionRunMetrics> criteriaQuery = builder.createQuery(SessionRunMetrics.class);
        Root<SessionRunMetrics> rootCriteria = criteriaQuery.from(SessionRunMetrics.class);
        criteriaQuery.select(rootCriteria);

        // Matches on the whole embedded key, so both the session id and the name must be equal.
        Predicate sessionIdClause = builder.equal(rootCriteria.get(SessionRunMetrics_.sessionRunMetricsPK), new SessionRunMetricsPK(sessionId, name));
        criteriaQuery.where(sessionIdClause);
        TypedQuery<SessionRunMetrics> query = em.createQuery(criteriaQuery);
        return getOptional(query, "sessionId+name");
    }
}
