/*
 * Per-session callback receiver registered with SessionCallbackHandler under a session id.
 */
package com.ixvovex.pro.job.runner;

import com.ixvovex.pro.job.runner.entities.SessionCallback;

public interface SessionCallbackListener {
	void handle(SessionCallback sessionCallback);
}
