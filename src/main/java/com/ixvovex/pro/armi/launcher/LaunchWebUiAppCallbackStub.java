package com.ixvovex.pro.armi.launcher;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.RemoteObject;
import com.ixvovex.armi.Stub;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/** Forwards ILaunchWebUiAppCallback calls to the client's object; a call that cannot be delivered throws ConnectionException. */
public class LaunchWebUiAppCallbackStub extends Stub implements ILaunchWebUiAppCallback {
	public LaunchWebUiAppCallbackStub(RemoteObject remoteObject) {
		super(remoteObject);
	}

	@Override
	public void onSuccess(String result) {
		try {
			invoke("onSuccess", result);
		} catch (TimeOutException | UserException e) {
			throw new ConnectionException(e.getMessage());
		}
	}

	@Override
	public void onError(int code, String message) {
		try {
			invoke("onError", code, message);
		} catch (TimeOutException | UserException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
}
