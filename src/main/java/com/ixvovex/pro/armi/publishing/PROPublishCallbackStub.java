/*
 * Sends each IPROPublishCallback call as a one-way invocation on the wrapped RemoteObject, naming
 * the method and passing its arguments in declared order.
 */
package com.ixvovex.pro.armi.publishing;

import com.ixvovex.armi.RemoteObject;
import com.ixvovex.armi.Stub;

/** Client-side proxy of a remote IPROPublishCallback. */
public class PROPublishCallbackStub extends Stub implements IPROPublishCallback {
	public PROPublishCallbackStub(RemoteObject remoteObject) {
		super(remoteObject);
	}

	@Override
	public void onProgress(String message) {
		invokeOneWay("onProgress", message);
	}

	@Override
	public void onComplete(String message, PROPublishingInfo info) {
		// Returns nothing, so the publisher gets no acknowledgement back from this call.
		invokeOneWay("onComplete", message, info);
	}

	@Override
	public void onError(String message) {
		invokeOneWay("onError", message);
	}
}
