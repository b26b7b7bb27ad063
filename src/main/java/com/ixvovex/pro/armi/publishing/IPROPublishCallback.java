package com.ixvovex.pro.armi.publishing;

import com.ixvovex.armi.IObject;

/** Remote callback that follows a publication: any number of onProgress, then onComplete or onError. */
public interface IPROPublishCallback extends IObject {
	void onProgress(String message);

	void onComplete(String message, PROPublishingInfo info);

	/**
	 * Carries only a message, with no code and no PROPublishingInfo.
	 */
	void onError(String message);
}
