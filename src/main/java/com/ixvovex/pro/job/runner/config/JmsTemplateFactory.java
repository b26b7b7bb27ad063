package com.ixvovex.pro.job.runner.config;

import jakarta.jms.ConnectionFactory;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.support.converter.MessageConverter;

/**
 * Makes JmsTemplates that send to one queue or topic with the shared JSON converter.
 */
public class JmsTemplateFactory {

	private final ConnectionFactory connectionFactory;
	private final MessageConverter messageConverter;

	public JmsTemplateFactory(ConnectionFactory connectionFactory, MessageConverter messageConverter) {
		this.connectionFactory = connectionFactory;
		this.messageConverter = messageConverter;
	}

	/**
	 * pubSub is true for a topic, false for a queue.
	 */
	public JmsTemplate jmsTemplate(String destination, boolean pubSub) {
		// Each call builds a new template. convertAndSend(Object) sends to the default destination
		// set here, converted by the shared converter.
		JmsTemplate template = new JmsTemplate(connectionFactory);
		template.setDefaultDestinationName(destination);
		// The destination name is resolved as a topic when true and as a queue when false, so a
		// wrong flag uses a different destination with the same name.
		template.setPubSubDomain(pubSub);
		template.setMessageConverter(messageConverter);
		return template;
	}
}
