package com.ixvovex.pro.logback.appender.decorator;

import org.slf4j.MDC;

/**
 * Per-thread logging context (e.g. "host", "user"), kept in the slf4j MDC so log patterns can
 * show it with %X{host} / %X{user}.
 */
public final class LoggingThreadLocalHolder {

	private LoggingThreadLocalHolder() {
	}

	/**
	 * Clears every MDC key of this thread, not only host and user; pooled threads keep old values
	 * until this is called.
	 */
	public static void reset() {
		MDC.clear();
	}

	public static void put(final String key, final String value) {
		// A later put for the same key replaces the earlier value.
		MDC.put(key, value);
	}
}
