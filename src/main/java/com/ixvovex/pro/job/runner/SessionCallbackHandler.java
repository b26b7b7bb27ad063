/*
 * Routes session callbacks to the listeners registered for the callback's session id, and falls
 * back to the injected type-based generic listeners only when no list exists for that id. One
 * ReentrantLock guards the map and is held during registration, removal and the whole dispatch, so
 * callbacks are handled one at a time, and a listener must not wait on another thread that needs
 * this lock. handleSessionCallback also opens an execution context for the callback's client id
 * and logs any failure instead of throwing. dispatchCallback opens no context, logs each
 * generic-listener error on its own and lets a specific listener's exception escape.
 */
package com.ixvovex.pro.job.runner;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.common.context.ExecutionContextService;
import com.ixvovex.pro.job.runner.entities.SessionCallback;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class SessionCallbackHandler {

	@Inject
	private ExecutionContextService executionContextService;

	@Inject
	private Collection<GenericSessionCallbackListener> genericListeners;

	@InjectLogger
	private Logger logger;

	/**
	 * A key is present only while its list is non-empty: removeListener drops it when the last
	 * listener goes. This keeps containsKey a valid test for falling back to generic listeners.
	 */
	private final Map<String, List<SessionCallbackListener>> specificListeners = new HashMap<>();
	private ReentrantLock mutex = new ReentrantLock();

	public SessionCallbackListener addListener(String sessionId, SessionCallbackListener listener) {
		try {
			mutex.lock();
			List<SessionCallbackListener> listeners;
			if (specificListeners.containsKey(sessionId)) {
				listeners = specificListeners.get(sessionId);
			} else {
				listeners = new ArrayList<>();
				specificListeners.put(sessionId, listeners);
			}

			// Adding the same listener twice stores it twice, so it is called twice per callback
			// and needs two removals.
			listeners.add(listener);

			return listener;
		} finally {
			mutex.unlock();
		}
	}

	public void removeListener(String sessionId, SessionCallbackListener listener) {
		try {
			mutex.lock();
			if (specificListeners.containsKey(sessionId)) {
				List<SessionCallbackListener> listeners = specificListeners.get(sessionId);
				listeners.remove(listener);
				if (listeners.isEmpty()) {
					specificListeners.remove(sessionId);
				}
			}
		} finally {
			mutex.unlock();
		}
	}

	public void handleSessionCallback(SessionCallback callback) {
		logger.debug("Handling {}", callback);
		try {
			ExecutionContextManager.startContext(
					executionContextService.getExecutionContextByAccount(callback.getClientId()));
			mutex.lock();

			String sessionId = callback.getSessionId();
			if (specificListeners.containsKey(sessionId)) {
				logger.debug("Handling {}", sessionId);
				List<SessionCallbackListener> listeners = new ArrayList<>(specificListeners.get(sessionId));
				// Iterates a copy, so a listener may add or remove listeners here even though the
				// lock is reentrant.
				for (SessionCallbackListener l : listeners) {
					l.handle(callback);
				}
			} else {
				logger.debug("Specific listener for {} does not exist", sessionId);
				logger.debug("handleSessionCallback: has {} genericListeners", genericListeners.size());

				for (GenericSessionCallbackListener h : genericListeners) {
					logger.debug("handleSessionCallback: loop genericListeners: {}",
							h.getClass().getCanonicalName());
					// Every generic listener whose canHandle accepts the type is called, not only
					// the first match.
					if (h.canHandle(callback.getSessionType()))
						h.handle(callback);
				}
			}
		} catch (Exception e) {
			// One exception stops the remaining listeners for this callback; it is logged and not
			// rethrown.
			logger.error("Could not handle " + callback, e);
		} finally {
			mutex.unlock();
			ExecutionContextManager.endContext();
		}
	}

	public void removeAllListeners(String sessionId) {
		try {
			mutex.lock();
			if (specificListeners.containsKey(sessionId)) {
				specificListeners.remove(sessionId);
			}
		} finally {
			mutex.unlock();
		}
	}

	public void dispatchCallback(SessionCallback callback) {
		mutex.lock();
		try {
			String sessionId = callback.getSessionId();
			if (specificListeners.containsKey(sessionId)) {
				// A runtime exception from one specific listener skips the rest and reaches the
				// caller, unlike the per-listener handling below.
				new ArrayList<>(specificListeners.get(sessionId)).forEach((l) -> l.handle(callback));
			} else {
				for (GenericSessionCallbackListener h : genericListeners) {
					if (h.canHandle(callback.getSessionType())) {
						try {
							h.handle(callback);
						} catch (Exception e) {
							logger.error("Error in generic listener for {}", sessionId, e);
						}
					}
				}
			}
		} finally {
			mutex.unlock();
		}
	}
}
