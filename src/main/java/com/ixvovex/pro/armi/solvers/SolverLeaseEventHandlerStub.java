package com.ixvovex.pro.armi.solvers;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.RemoteObject;
import com.ixvovex.armi.Stub;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/** Client-side proxy of a remote ISolverLeaseEventHandler. */
public class SolverLeaseEventHandlerStub extends Stub implements ISolverLeaseEventHandler {
	public SolverLeaseEventHandlerStub(RemoteObject remoteObject) {
		super(remoteObject);
	}

	@Override
	public void onAcquired(String leaseSessionName) {
		oneWay("onAcquired", leaseSessionName);
	}

	@Override
	public void onAcquireTimedOut() {
		oneWay("onAcquireTimedOut");
	}

	@Override
	public void onExpired() {
		oneWay("onExpired");
	}

	@Override
	public void onTerminated() {
		oneWay("onTerminated");
	}

	@Override
	public void onError(String message) {
		oneWay("onError", message);
	}

	private void oneWay(String method, Object... args) {
		try {
			invoke(method, args);
		} catch (TimeOutException | UserException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
}
