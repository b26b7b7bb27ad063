package com.ixvovex.pro.armi.solvers;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.pro.armi.authentication.PROTicket;

/** Server side of the solver lease service; both methods are one-way, events go to the handler. */
public abstract class SolverLeaseServiceSkeleton extends Skeleton {
	public abstract void createSolverLease(PROTicket ticket, String dataSessionId, LeaseOptions options, ISolverLeaseEventHandler eventHandler);

	/**
	 * Takes a lease id, while createSolverLease takes a data session id and returns nothing;
	 * outcomes reach the event handler.
	 */
	public abstract void releaseSolverLease(PROTicket ticket, String sessionLeaseId);
}
