/*
 * Active whenever the CLOUD profile is off, so the application still has a SolverLeaser bean; both
 * operations throw NotImplementedException unconditionally.
 */
package com.ixvovex.pro.solverlease;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.solvers.ISolverLeaseEventHandler;
import com.ixvovex.pro.armi.solvers.LeaseOptions;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!CLOUD")
public class SolverLeaserLocal implements SolverLeaser
{
    @Override
    public void createSolverLease(PROTicket ticket, String dataSessionId, LeaseOptions options, ISolverLeaseEventHandler eventHandler)
    {
        // The exception is unchecked, so it needs no throws clause even though the interface
        // declares UserException.
        throw new NotImplementedException("Not supported on premise");
    }
    
    @Override
    public void releaseSolverLease(PROTicket ticket, String sessionLeaseId)
    {
        throw new NotImplementedException("Not supported on premise");
    }
}
