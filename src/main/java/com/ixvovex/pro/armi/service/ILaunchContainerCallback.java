package com.ixvovex.pro.armi.service;

import com.ixvovex.armi.IObject;

/** Remote callback that receives the outcome of launchContainer. */
public interface ILaunchContainerCallback extends IObject {
	void onSuccess(String serviceId, String uri);

	/**
	 * Both methods carry serviceId, so the launch is named in either outcome.
	 */
	void onError(String serviceId, int code, String message);
}
