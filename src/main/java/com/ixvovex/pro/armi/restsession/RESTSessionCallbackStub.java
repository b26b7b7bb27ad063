package com.ixvovex.pro.armi.restsession;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.RemoteObject;
import com.ixvovex.armi.Stub;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/** Client-side proxy of a remote IRESTSessionCallback. */
public class RESTSessionCallbackStub extends Stub implements IRESTSessionCallback {
	public RESTSessionCallbackStub(RemoteObject remoteObject) {
		super(remoteObject);
	}

	@Override
	public void onComplete(String message, RESTSessionInfo info) {
		try {
			invoke("onComplete", message, info);
		} catch (TimeOutException | UserException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
}
