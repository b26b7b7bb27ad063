package com.ixvovex.pro.armi.service;

import com.ixvovex.armi.IObject;

/** Remote callback that receives the outcome of obtainServiceUri. */
public interface IObtainServiceUriCallback extends IObject {
	void onSuccess(ExternalServiceRequest request, String uri);

	/**
	 * Both methods carry the ExternalServiceRequest alongside the outcome.
	 */
	void onError(ExternalServiceRequest request, int code, String message);
}
