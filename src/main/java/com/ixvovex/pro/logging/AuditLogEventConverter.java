/*
 * Builds one audit event's JSON by hand. The top level holds handledBy (this host), duration in
 * milliseconds, object and method, then a block nested under the object name and method name, e.g.
 * {"handledBy" : "h", "duration" : 12, "object" : "O", "method" : "m", "O" : {"m" : {...}}}. The
 * inner block holds either a truncated flag, or the input plus either the error or the output.
 * LogEventConverter asks for the truncated form when the full form is too large, and eventTime
 * supplies the begin instant in epoch milliseconds.
 */
package com.ixvovex.pro.logging;

import com.ixvovex.armi.ILogEvent;
import com.ixvovex.armi.StandardLogEvent;
import com.ixvovex.pro.common.HostUtils;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.util.Optional;

class AuditLogEventConverter extends LogEventConverter<ILogEvent> {
	protected String convert(ILogEvent logEvent, boolean truncateMessage) {
		StringBuilder sb = new StringBuilder();
		sb.append("{");

			sb.append("\"handledBy\" : \"");
			sb.append(HostUtils.getThisHostName());
			sb.append("\", ");

			sb.append("\"duration\" : ");
			sb.append("").append(logEvent.getDuration().toMillis()).append(", ");

			sb.append("\"object\" : \"");
			sb.append(logEvent.getObjectName());
			sb.append("\", ");

			sb.append("\"method\" : \"");
			sb.append(logEvent.getMethodName());
			sb.append("\", ");

			sb.append("\"");
			sb.append(logEvent.getObjectName())
				.append("\" : {");

				sb.append("\"");
				sb.append(logEvent.getMethodName())
					.append("\" : {");

					if (truncateMessage) {
						sb.append("\"truncated\" : \"true\"");
					} else {
						sb.append("\"input\" : ");
						sb.append(StandardLogEvent.asJsonString(logEvent.getInputArguments()));

						// depending on if output has been set, and if it has an error
						String errorMessage = logEvent.getErrorMessage();
						// An empty error message means the call succeeded, so the output arguments
						// are written instead; the error text is escaped with Jackson's encoder.
						if (!errorMessage.isEmpty()) {
							sb.append(", ");
							sb.append("\"error\" : \"");
							sb.append(JsonStringEncoder.getInstance().quoteAsString(errorMessage));
							sb.append("\"");
						} else {
							sb.append(", ");
							sb.append("\"output\" : ");
							sb.append(StandardLogEvent.asJsonString(logEvent.getOutputArguments()));
						}
					}
					sb.append("}");
				sb.append("}");
			sb.append("}");
		return sb.toString();
	}

	@Override
	protected Long eventTime(ILogEvent logEvent) {
		return logEvent.getBeginTime().toEpochMilli();
	}

	@Override
	public Optional<String> getType() {
		return Optional.of("Audit");
	}
}
