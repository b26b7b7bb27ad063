/*
 * Sends a batch of events under a named log type.
 */
package com.ixvovex.pro.logging;

import java.util.List;

public interface ILogAnalyticsClient<T> {
	void post(List<T> logEventQueueEntries, String type);
}
