package com.ixvovex.pro.job.runner.service;

import com.ixvovex.pro.job.runner.entities.SessionCallback;

/**
 * Publishes session states to the server.
 */
public interface SessionCallbackService {

	/**
	 * The callback is published as given; nothing here changes its state or message.
	 */
	void send(SessionCallback callback);
}
