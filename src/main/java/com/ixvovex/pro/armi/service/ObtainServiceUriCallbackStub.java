package com.ixvovex.pro.armi.service;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.RemoteObject;
import com.ixvovex.armi.Stub;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/** Client-side proxy of a remote IObtainServiceUriCallback. */
public class ObtainServiceUriCallbackStub extends Stub implements IObtainServiceUriCallback {
	public ObtainServiceUriCallbackStub(RemoteObject remoteObject) {
		super(remoteObject);
	}

	@Override
	public void onSuccess(ExternalServiceRequest request, String uri) {
		oneWay("onSuccess", request, uri);
	}

	@Override
	public void onError(ExternalServiceRequest request, int code, String message) {
		oneWay("onError", request, code, message);
	}

	private void oneWay(String method, Object... args) {
		try {
			invoke(method, args);
		} catch (TimeOutException | UserException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
}
