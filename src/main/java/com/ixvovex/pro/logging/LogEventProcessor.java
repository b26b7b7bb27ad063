package com.ixvovex.pro.logging;

import com.ixvovex.pro.common.SynchronizedQueue;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogEventProcessor<T> implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(LogEventProcessor.class);
	private Thread threadLogEventProcessor;
	private final SynchronizedQueue<T> logEventQueue = new SynchronizedQueue<T>(true, 50);
	final private ILoggingService<T> loggingService;

	LogEventProcessor(ILoggingService<T> loggingService) {
		this.loggingService = loggingService;
	}

	public void start() {
		// The random UUID keeps thread names distinct even when processors share a type.
		String threadName =  String.format("LogEventProcessor-%s-%s", UUID.randomUUID().toString(), loggingService.getType());
		logger.info("Starting thread {}", threadName);
		threadLogEventProcessor = new Thread(this);
		threadLogEventProcessor.setName(threadName);
		threadLogEventProcessor.setPriority(Thread.MIN_PRIORITY);
		threadLogEventProcessor.start();
	}

	public void stop() {
		// join returns only once run leaves its loop, which happens when popMany returns null.
		logEventQueue.terminate();
		if (threadLogEventProcessor != null) {
			try {
				threadLogEventProcessor.join();
				threadLogEventProcessor = null;
			} catch (InterruptedException e) {
				// nothing to do
			}
		}
	}

	@Override
	public void run() {
		logger.info("started");

		while (true) {
			try {
				List<T> logEvents = logEventQueue.popMany(500, 50);
				if (logEvents == null) {
					break;
				}
				// take batch from log event queue and pass it to logging service 
				// if logging service cannot handle some events they shall be re-added at the front of the queue
				if (!logEvents.isEmpty()) {					
					List<T> notProcessed = loggingService.handle(logEvents);
					// Events the service could not log go back to the front, so they are retried
					// first in the next batch.
					logEventQueue.pushAllFront(notProcessed);
				}
			} catch (Exception e) {
				logger.error("exception during event log handling:", e);
			}
		}
        logger.info("exiting");
	}

	/*
		Used as log target inside derived aspects
	 */
	public void push(T logEvent) {
		logEventQueue.push(logEvent);
	}
	
	/* Used to put back a batch of log events to a queue */
	public void push(Collection<T> logEvents) {
		logEventQueue.push(logEvents);
	}

}
