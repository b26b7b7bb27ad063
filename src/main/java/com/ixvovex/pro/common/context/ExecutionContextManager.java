/*
 * Binds one ExecutionContext to each thread through a ThreadLocal and copies its host and user
 * into LoggingThreadLocalHolder. Call startContext before work on a thread and endContext after
 * it. Otherwise a reused thread carries the old context and log entries into its next task.
 */
package com.ixvovex.pro.common.context;

import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.logback.appender.decorator.LoggingThreadLocalHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class maintains a ExecutionContext for each thread.
 */
public class ExecutionContextManager {

	private static final Logger logger = LoggerFactory.getLogger(ExecutionContextManager.class);

	// The real data
	private static final ThreadLocal<ExecutionContext> context = new ThreadLocal<ExecutionContext>();

	private ExecutionContextManager() {
	}

	public static void startContext( final ExecutionContext ec) {
		context.set(ec);
		addToLogContext(ec);
	}

	private static void addToLogContext(final ExecutionContext ec) {
		// The holder is reset first, so a user entry from an earlier context does not survive when
		// the new context has no user.
		LoggingThreadLocalHolder.reset();

		LoggingThreadLocalHolder.put("host", ec.getDnsName());
		final PROUser user = ec.getUserInfo();
		if (user != null) {
			// For example "admin@ROOT".
			LoggingThreadLocalHolder.put("user", user.username + "@" + user.environment);
		}
	}

	/**
	 * Throws IllegalStateException instead of returning null. getDbSchemaOrDefault is the call for
	 * places where a missing context is acceptable.
	 */
	public static ExecutionContext getContext()  {
		final ExecutionContext executionContext = context.get();
		if (executionContext == null) {
			throw new IllegalStateException("Current ExecutionContextManager is null!");
		}
		return executionContext;
	}

	public static String getDbSchemaOrDefault()  {
		final ExecutionContext executionContext = context.get();
		if (executionContext == null) {
			logger.debug("executionContext is null, returning {}", ExecutionContext.DEFAULT_SCHEMA);
			return ExecutionContext.DEFAULT_SCHEMA;
		}
		return executionContext.getDatabaseSchema();
	}

	public static void endContext() {
		context.remove();
		LoggingThreadLocalHolder.reset();
	}
}
