/*
 * Persistence operations for solver lease records: create one, look one up by lease id, list those
 * of a data session, and delete one by lease id. Only create and find declare DaoException.
 */
package com.ixvovex.pro.solverlease;

import com.ixvovex.pro.data.entities.DataSession;
import com.ixvovex.pro.data.entities.SolverLease;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;

public interface SolverLeaseService
{
	SolverLease             createDirectly(SolverLease solverLease) throws DaoException;

	SolverLease             find(String sessionLeaseId) throws DaoException;

	List<SolverLease>       findByDateSession(DataSession dataSession);

	void                    delete(String sessionLeaseId);
}
