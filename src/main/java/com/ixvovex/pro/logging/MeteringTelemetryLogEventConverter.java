package com.ixvovex.pro.logging;

import com.ixvovex.pro.metering.SessionMetricEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Optional;

/**
 * Writes a session telemetry event as JSON. Gson skips the transient event time, which is used
 * only as the time stamp of the log entry.
 */
class MeteringTelemetryLogEventConverter extends LogEventConverter<SessionMetricEvent> {

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	@Override
	protected String convert(SessionMetricEvent logEvent, boolean truncateMessage) {
		// Identity fields are copied; activities and the event time are not.
		if (truncateMessage) {
			// Without the activities, which are the only part that can grow without bound.
			SessionMetricEvent truncated = new SessionMetricEvent();
			truncated.setAccount(logEvent.getAccount());
			truncated.setEnv(logEvent.getEnv());
			truncated.setUser(logEvent.getUser());
			truncated.setId(logEvent.getId());
			truncated.setType(logEvent.getType());
			truncated.setApp(logEvent.getApp());
			truncated.setAppVersion(logEvent.getAppVersion());
			return GSON.toJson(truncated);
		}
		return GSON.toJson(logEvent);
	}

	@Override
	protected Long eventTime(SessionMetricEvent logEvent) {
		// Every event must carry an event time; a null one fails here.
		return logEvent.getEventTime().getTime();
	}

	@Override
	public Optional<String> getType() {
		// Type name of this log entry; log consumers may select entries by it.
		return Optional.of("MeteringTelemetry");
	}
}
