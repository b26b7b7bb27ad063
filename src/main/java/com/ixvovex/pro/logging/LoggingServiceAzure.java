package com.ixvovex.pro.logging;

import java.util.List;

/**
 * Logging service posting converted events to Azure Log Analytics.
 */
public class LoggingServiceAzure<T> extends LoggingServiceCloudBase<T> {

	ILogAnalyticsClient<EventWithTimestamp> logAnalyticsClient = null;

	@Override
	protected void postEvents(List<EventWithTimestamp> events) {
		// The batch is sent under this service's type as the Log-Type. With LogAnalyticsClient,
		// failed sends are caught inside post and nothing is thrown here.
		logAnalyticsClient.post(events, this.getType());
	}

	@Override
	protected boolean exceedsBatchLimits(int batchSize, int eventsCount) {
		// no batch limits are applied
		return false;
	}
	
	public LoggingServiceAzure(
			LogEventConverter<T> logEventConverter,
			ILogAnalyticsClient<EventWithTimestamp> logAnalyticsClient
	) {
		super(logEventConverter);
		this.logAnalyticsClient = logAnalyticsClient;
	}
}
