/*
 * Lists the solver leases attached to a given data session through a JPQL query on the inherited
 * entity manager. The entity is named by the simple name of the DAO's managed type.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.SolverLeaseDao;
import com.ixvovex.pro.data.entities.DataSession;
import com.ixvovex.pro.data.entities.SolverLease;

import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SolverLeaseDaoImpl extends GenericDao<SolverLease> implements SolverLeaseDao {

    @Override
    public List<SolverLease> findByDateSession(DataSession dataSession) {
        TypedQuery<SolverLease> query = em.createQuery("FROM " + type.getSimpleName() + " s where dataSession = :dataSession", type);
        query.setParameter("dataSession", dataSession);
        // Returns an empty list when no lease matches.
        return query.getResultList();
    }
}
