/*
 * Converts each session callback and sends it through the injected JmsTemplate, so the template's
 * default destination and message converter decide where and how it goes. Each callback is logged
 * at debug level before sending.
 */
package com.ixvovex.pro.job.runner.service;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.job.runner.entities.SessionCallback;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.springframework.jms.core.JmsTemplate;

/**
 * Publishes on SESSION_CALLBACK_TOPIC.
 */
public class SessionCallbackServiceLocal implements SessionCallbackService {

	@InjectLogger
	private Logger logger;

	@Inject
	private JmsTemplate sessionCallbackJmsTemplateProduce;

	@Override
	public void send(SessionCallback callback) {
		logger.debug("Sending {}", callback);
		sessionCallbackJmsTemplateProduce.convertAndSend(callback);
	}
}
