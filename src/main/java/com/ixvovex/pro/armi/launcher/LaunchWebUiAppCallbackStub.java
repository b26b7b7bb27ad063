package com.ixvovex.pro.armi.launcher;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.RemoteObject;
import com.ixvovex.armi.Stub;

/** Forwards ILaunchWebUiAppCallback calls to the client's object; a call that cannot be delivered throws ConnectionException. */
public class LaunchWebUiAppCallbackStub extends Stub implements ILaunchWebUiAppCallback {
	/**
	 * Each method sends its own name as a string; keep the string equal to the
	 * ILaunchWebUiAppCallback method name.
	 */
	public LaunchWebUiAppCallbackStub(RemoteObject remoteObject) {
		super(remoteObject);
	}

	@Override
	public void onSuccess(String result) {
		invokeOneWay("onSuccess", result);
	}

	@Override
	public void onError(int code, String message) {
		invokeOneWay("onError", code, message);
	}
}
