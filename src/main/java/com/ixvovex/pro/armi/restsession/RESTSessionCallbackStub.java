/*
 * Delivers IRESTSessionCallback.onComplete to the wrapped RemoteObject as a one-way invocation,
 * passing message and info in the interface's order.
 */
package com.ixvovex.pro.armi.restsession;

import com.ixvovex.armi.RemoteObject;
import com.ixvovex.armi.Stub;

/** Client-side proxy of a remote IRESTSessionCallback. */
public class RESTSessionCallbackStub extends Stub implements IRESTSessionCallback {
	public RESTSessionCallbackStub(RemoteObject remoteObject) {
		super(remoteObject);
	}

	@Override
	public void onComplete(String message, RESTSessionInfo info) {
		invokeOneWay("onComplete", message, info);
	}
}
