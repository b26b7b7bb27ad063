/*
 * Contract for acquiring and releasing solver leases on behalf of a ticket holder, where
 * acquisition outcomes reach the caller through the event handler instead of a return value.
 */
package com.ixvovex.pro.solverlease;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.solvers.ISolverLeaseEventHandler;
import com.ixvovex.pro.armi.solvers.LeaseOptions;

public interface SolverLeaser
{
    void createSolverLease(PROTicket ticket, String dataSessionId, LeaseOptions options, ISolverLeaseEventHandler eventHandler) throws UserException;
    void releaseSolverLease(PROTicket ticket, String sessionLeaseId) throws UserException;
}
