/*
 * Base for Spring-managed services that start when the context refreshes: start and stop log
 * around the subclass hooks initializeService and finalizeService and keep a running flag. A
 * failing start hook aborts startup, while a failing stop hook is only logged.
 */
package com.ixvovex.pro;

import com.ixvovex.armi.UserException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanInstantiationException;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public abstract class LifecycleBean implements SmartLifecycle {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private boolean isRunning;

	@SuppressWarnings("unused")
	protected void initializeService() throws Exception {
		// do nothing by default
	}

	@SuppressWarnings("unused")
	protected void finalizeService() throws Exception {
		// do nothing by default
	}

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	@Override
	public void stop(Runnable r) {
		// Runs the blocking stop first, then the callback that tells Spring this bean has finished
		// stopping.
		stop();
		r.run();
	}

	@Override
	@Transactional(rollbackFor = UserException.class)
	public void start() {
		logger.info(getName() + ": starting...");
		try {
			initializeService();
		} catch (Exception e) {
			// Any hook failure, checked or not, becomes a BeanInstantiationException, so isRunning
			// stays false.
			throw new BeanInstantiationException(getClass(), "Could not start service", e);
		}
		isRunning = true;
		logger.info(getName() + ": started.");
	}

	@Override
	@Transactional(rollbackFor = UserException.class)
	public void stop() {
		logger.info(getName() + ": stopping...");
		try {
			finalizeService();
		} catch (Exception e) {
			// The error is logged, not rethrown, so the running flag below is still cleared.
			logger.error("An error while stopping " + getName(), e);
		}
		isRunning = false;
		logger.info(getName() + ": stopped.");
	}

	@Override
	public boolean isRunning() {
		return isRunning;
	}

	private String getName() {
		return getClass().getSimpleName();
	}

}
