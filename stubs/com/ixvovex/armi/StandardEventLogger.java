/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi;

public class StandardEventLogger {
	private final String objectName;
	private final ILogEventAppender appender;

	public StandardEventLogger(String objectName, ILogEventAppender appender) {
		this.objectName = objectName;
		this.appender = appender;
	}

	public String getObjectName() {
		return objectName;
	}

	public ILogEventAppender getAppender() {
		return appender;
	}
}
