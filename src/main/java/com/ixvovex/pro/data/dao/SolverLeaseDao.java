/*
 * Extends the generic DAO for solver leases with one lookup listing the leases of a given data
 * session.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.DataSession;
import com.ixvovex.pro.data.entities.SolverLease;

import java.util.List;

public interface SolverLeaseDao extends IGenericDao<SolverLease>{


	List<SolverLease> findByDateSession(DataSession dataSession);

}
