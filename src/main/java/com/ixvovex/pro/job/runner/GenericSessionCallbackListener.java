/*
 * Contract for handlers chosen by session type, used when a callback's session has no registered
 * listener.
 */
package com.ixvovex.pro.job.runner;

import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.job.runner.entities.SessionCallback;

public interface GenericSessionCallbackListener {
	void handle(SessionCallback sessionCallback) throws Exception;

	boolean canHandle(SessionType sessionType);
}
