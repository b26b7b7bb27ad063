package com.ixvovex.pro.armi.restsession;

import com.ixvovex.armi.IObject;

/** Remote callback that receives the outcome of a REST session request. */
public interface IRESTSessionCallback extends IObject {
	/**
	 * The only method, so every outcome, good or bad, arrives here.
	 */
	void onComplete(String message, RESTSessionInfo info);
}
