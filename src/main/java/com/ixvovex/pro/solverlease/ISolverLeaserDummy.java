/*
 * Declares a single operation that releases a solver lease by its id, taking no ticket and
 * returning nothing.
 */
package com.ixvovex.pro.solverlease;

public interface ISolverLeaserDummy
{
    void releaseSolverLeaseSilent(String sessionLeaseId);
}
