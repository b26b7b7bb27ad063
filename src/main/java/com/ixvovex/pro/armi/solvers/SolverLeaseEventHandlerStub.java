/*
 * Forwards each lease event to the remote handler as a one-way invocation named after the
 * interface method, passing along its single argument where it has one.
 */
package com.ixvovex.pro.armi.solvers;

import com.ixvovex.armi.RemoteObject;
import com.ixvovex.armi.Stub;

/** Client-side proxy of a remote ISolverLeaseEventHandler. */
public class SolverLeaseEventHandlerStub extends Stub implements ISolverLeaseEventHandler {
	public SolverLeaseEventHandlerStub(RemoteObject remoteObject) {
		super(remoteObject);
	}

	@Override
	public void onAcquired(String leaseSessionName) {
		// The string sent must stay equal to the interface method's name, so renaming a method
		// means changing its string here too.
		invokeOneWay("onAcquired", leaseSessionName);
	}

	@Override
	public void onAcquireTimedOut() {
		invokeOneWay("onAcquireTimedOut");
	}

	@Override
	public void onExpired() {
		invokeOneWay("onExpired");
	}

	@Override
	public void onTerminated() {
		invokeOneWay("onTerminated");
	}

	@Override
	public void onError(String message) {
		invokeOneWay("onError", message);
	}
}
