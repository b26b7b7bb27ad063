/*
 * Sends each ILaunchContainerCallback call as a one-way invocation on the wrapped RemoteObject.
 * Both methods pass serviceId first, the same kind of value LaunchContainerSpec carries.
 */
package com.ixvovex.pro.armi.service;

import com.ixvovex.armi.RemoteObject;
import com.ixvovex.armi.Stub;

/** Client-side proxy of a remote ILaunchContainerCallback. */
public class LaunchContainerCallbackStub extends Stub implements ILaunchContainerCallback {
	public LaunchContainerCallbackStub(RemoteObject remoteObject) {
		super(remoteObject);
	}

	@Override
	public void onSuccess(String serviceId, String uri) {
		invokeOneWay("onSuccess", serviceId, uri);
	}

	@Override
	public void onError(String serviceId, int code, String message) {
		invokeOneWay("onError", serviceId, code, message);
	}
}
