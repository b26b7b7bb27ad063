package com.ixvovex.pro.armi.solvers;

import com.ixvovex.armi.IObject;

/** Remote handler of the events of a solver lease. */
public interface ISolverLeaseEventHandler extends IObject {
	/**
	 * leaseSessionName is the only value an acquisition event carries.
	 */
	void onAcquired(String leaseSessionName);

	void onAcquireTimedOut();

	void onExpired();

	void onTerminated();

	void onError(String message);
}
