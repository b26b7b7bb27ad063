/*
 * Sends each IObtainServiceUriCallback call as a one-way invocation on the wrapped RemoteObject.
 * Both methods pass back the whole ExternalServiceRequest first, followed by either the URI or an
 * error code and message.
 */
package com.ixvovex.pro.armi.service;

import com.ixvovex.armi.RemoteObject;
import com.ixvovex.armi.Stub;

/** Client-side proxy of a remote IObtainServiceUriCallback. */
public class ObtainServiceUriCallbackStub extends Stub implements IObtainServiceUriCallback {
	public ObtainServiceUriCallbackStub(RemoteObject remoteObject) {
		super(remoteObject);
	}

	@Override
	public void onSuccess(ExternalServiceRequest request, String uri) {
		invokeOneWay("onSuccess", request, uri);
	}

	@Override
	public void onError(ExternalServiceRequest request, int code, String message) {
		invokeOneWay("onError", request, code, message);
	}
}
