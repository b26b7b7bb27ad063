package com.ixvovex.pro.job.runner.process;

import com.ixvovex.pro.job.runner.entities.SessionCallback;
import com.ixvovex.pro.job.runner.entities.StartSessionRequest;

/**
 * Runs the session programs and reports each change of their state as a SessionCallback.
 */
public interface ProcessService {

	/**
	 * Returns at once; the session starts at its scheduled time. Starting a session that is still
	 * active only reports its current state again.
	 */
	void start(StartSessionRequest request);

	/**
	 * Stops the session at once (TERMINATED).
	 */
	void terminate(String sessionId);

	/**
	 * Asks the session to end normally (FINISHED).
	 */
	void finish(String sessionId);

	/**
	 * The current state, or null for a session this runner does not know.
	 */
	SessionCallback getStatus(String sessionId);
}
