package com.ixvovex.pro.armi.launcher;

import com.ixvovex.armi.IObject;

/** Client callback that receives the outcome of PROAppLauncherService.LaunchWebUiApp (one-way calls). */
public interface ILaunchWebUiAppCallback extends IObject {
	/**
	 * Neither method declares checked exceptions, so the callback cannot report failures back.
	 */
	void onSuccess(String result);

	void onError(int code, String message);
}
