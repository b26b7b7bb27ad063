package com.ixvovex.pro.armi.publishing;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.RemoteObject;
import com.ixvovex.armi.Stub;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/** Client-side proxy of a remote IPROPublishCallback. */
public class PROPublishCallbackStub extends Stub implements IPROPublishCallback {
	public PROPublishCallbackStub(RemoteObject remoteObject) {
		super(remoteObject);
	}

	@Override
	public void onProgress(String message) {
		oneWay("onProgress", message);
	}

	@Override
	public void onComplete(String message, PROPublishingInfo info) {
		oneWay("onComplete", message, info);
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
