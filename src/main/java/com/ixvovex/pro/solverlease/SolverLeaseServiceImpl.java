/*
 * Implements the solver lease persistence operations by delegating each one straight to
 * SolverLeaseDao, adding only Spring transaction boundaries around create and delete.
 */
package com.ixvovex.pro.solverlease;

import com.ixvovex.pro.data.dao.SolverLeaseDao;
import com.ixvovex.pro.data.entities.DataSession;
import com.ixvovex.pro.data.entities.SolverLease;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.inject.Inject;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SolverLeaseServiceImpl implements SolverLeaseService
{
	@Inject
	private SolverLeaseDao solverLeaseDao;

	/**
	 * REQUIRES_NEW commits the insert in its own transaction, independent of any transaction the
	 * caller has open, so a later rollback by the caller does not undo it.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public SolverLease createDirectly(SolverLease solverLease) throws DaoException
	{
		return solverLeaseDao.create(solverLease);
	}

	@Override
	public SolverLease find(String sessionLeaseId) throws DaoException
	{
		return solverLeaseDao.find(sessionLeaseId);
	}

	@Override
	public List<SolverLease> findByDateSession(DataSession dataSession)
	{
		return solverLeaseDao.findByDateSession(dataSession);
	}

	/**
	 * Runs in a transaction, joining the caller's transaction if one exists; the two lookups
	 * declare no transaction here.
	 */
	@Override
	@Transactional
	public void delete(String sessionLeaseId)
	{
		solverLeaseDao.delete(sessionLeaseId);
	}
}
