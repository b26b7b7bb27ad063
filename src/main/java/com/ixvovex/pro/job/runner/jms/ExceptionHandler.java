package com.ixvovex.pro.job.runner.jms;

import jakarta.jms.ExceptionListener;
import jakarta.jms.JMSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs failures of the shared JMS connection; the connection factory renews the connection itself.
 */
public class ExceptionHandler implements ExceptionListener {

	private static final Logger logger = LoggerFactory.getLogger(ExceptionHandler.class);

	@Override
	public void onException(JMSException exception) {
		// Logs the message only, without the stack trace. Nothing here reconnects.
		logger.error("JMS connection failed, it will be renewed: {}", exception.getMessage());
	}
}
