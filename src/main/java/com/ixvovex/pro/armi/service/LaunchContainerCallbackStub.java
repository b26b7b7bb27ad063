package com.ixvovex.pro.armi.service;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.RemoteObject;
import com.ixvovex.armi.Stub;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/** Client-side proxy of a remote ILaunchContainerCallback. */
public class LaunchContainerCallbackStub extends Stub implements ILaunchContainerCallback {
	public LaunchContainerCallbackStub(RemoteObject remoteObject) {
		super(remoteObject);
	}

	@Override
	public void onSuccess(String serviceId, String uri) {
		oneWay("onSuccess", serviceId, uri);
	}

	@Override
	public void onError(String serviceId, int code, String message) {
		oneWay("onError", serviceId, code, message);
	}

	private void oneWay(String method, Object... args) {
		try {
			invoke(method, args);
		} catch (TimeOutException | UserException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
}
