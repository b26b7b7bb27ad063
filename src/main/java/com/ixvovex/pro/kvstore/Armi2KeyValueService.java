/*
 * Exposes the key-value store as a remote service. Each of the five remote operations hands its
 * ticket and a deferred call into the injected KeyValueService to serviceMethodExecutor.execute.
 * Spring lifecycle callbacks control the exposure: start installs an event logger and registers
 * this object with the server under SERVICE_NAME, and stop unregisters it. The isRunning flag
 * records which of the two ran last.
 */
package com.ixvovex.pro.kvstore;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.keyvalue.KeyEntryList;
import com.ixvovex.pro.armi.keyvalue.PROKeyValueServiceSkeleton;
import com.ixvovex.pro.armi.keyvalue.ValueData;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component
public class Armi2KeyValueService extends PROKeyValueServiceSkeleton implements SmartLifecycle {
	/**
	 * Set by start and cleared by stop; Spring reads it through isRunning to decide whether this
	 * bean still needs stopping.
	 */
	private boolean isRunning;
	/**
	 * The same name is used for the event logger, for registration and for unregistration, so the
	 * three stay consistent.
	 */
	public static final String SERVICE_NAME = "keyvalue/PROKeyValueService";

	@Inject
	private IPROServer proServer;
	@Inject
	private KeyValueService keyValueService;
	@Inject
	private ServiceMethodExecutor serviceMethodExecutor;
	@Inject
	private ILogEventAppender auditLogger;

	@Override
	public PROTicket refresh(PROTicket proTicket) throws TimeOutException, UserException {
		// The lambda defers the work so the executor receives it together with the ticket instead
		// of running it here.
		return serviceMethodExecutor.execute(proTicket, () -> keyValueService.refresh(proTicket));
	}

	@Override
	public ValueData get(PROTicket proTicket, int projectId, String key) throws TimeOutException, UserException {
		return serviceMethodExecutor.execute(proTicket, () -> keyValueService.get(proTicket, projectId, key));
	}

	@Override
	public KeyEntryList find(PROTicket proTicket, int projectId, String key, boolean recursive) throws TimeOutException, UserException {
		return serviceMethodExecutor.execute(proTicket, () -> keyValueService.find(proTicket, projectId, key, recursive));
	}

	@Override
	public void put(PROTicket proTicket, int projectId, String key, byte[] value, int currentSerialNr, String mimeType) throws TimeOutException, UserException {
		// put and remove produce no result, so whatever the executor returns is discarded.
		serviceMethodExecutor.execute(proTicket, () -> keyValueService.put(proTicket, projectId, key, value, currentSerialNr, mimeType));
	}

	@Override
	public void remove(PROTicket proTicket, int projectId, String key) throws TimeOutException, UserException {
		serviceMethodExecutor.execute(proTicket, () -> keyValueService.remove(proTicket, projectId, key));
	}

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	@Override
	public void stop(Runnable runnable) {
		stop();
		// The callback runs after stop completes, telling Spring that shutdown of this bean has
		// finished.
		runnable.run();
	}

	@Override
	public void start() {
		setLogger(new StandardEventLogger(SERVICE_NAME, auditLogger));
		proServer.registerArmiService(SERVICE_NAME, this);
		isRunning = true;
	}

	@Override
	public void stop() {
		proServer.unregisterArmiService(SERVICE_NAME, this);
		isRunning = false;
	}

	@Override
	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public int getPhase() {
		// The highest phase makes this bean start after all lower-phase beans and stop before
		// them.
		return Integer.MAX_VALUE;
	}
}
