/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi;

import java.time.Duration;
import java.time.Instant;

public interface ILogEvent {
	String getObjectName();

	String getMethodName();

	Instant getBeginTime();

	Duration getDuration();

	Object[] getInputArguments();

	Object getOutputArguments();

	String getErrorMessage();
}
