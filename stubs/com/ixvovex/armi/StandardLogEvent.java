/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi;

import java.time.Duration;
import java.time.Instant;

public class StandardLogEvent implements ILogEvent {
	private final String objectName;
	private final String methodName;
	private final Instant beginTime;
	private final Duration duration;
	private final Object[] inputArguments;
	private final Object outputArguments;
	private final String errorMessage;

	public StandardLogEvent(String objectName, String methodName, Instant beginTime, Duration duration,
			Object[] inputArguments, Object outputArguments, String errorMessage) {
		this.objectName = objectName;
		this.methodName = methodName;
		this.beginTime = beginTime;
		this.duration = duration;
		this.inputArguments = inputArguments;
		this.outputArguments = outputArguments;
		this.errorMessage = errorMessage == null ? "" : errorMessage;
	}

	public static String asJsonString(Object value) {
		return "null"; // TODO real JSON in the working stand-in
	}

	public String getObjectName() { return objectName; }
	public String getMethodName() { return methodName; }
	public Instant getBeginTime() { return beginTime; }
	public Duration getDuration() { return duration; }
	public Object[] getInputArguments() { return inputArguments; }
	public Object getOutputArguments() { return outputArguments; }
	public String getErrorMessage() { return errorMessage; }
}
