package com.ixvovex.pro.job.runner.config;

import jakarta.jms.ConnectionFactory;

import java.util.Optional;

import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.listener.adapter.MessageListenerAdapter;
import org.springframework.jms.support.converter.MessageConverter;

/**
 * Makes listeners that call a method of a bean with the converted message, and the containers that
 * feed them from a queue or topic.
 */
public class JmsListenerFactory {

	private final ConnectionFactory connectionFactory;
	private final MessageConverter messageConverter;

	public JmsListenerFactory(ConnectionFactory connectionFactory, MessageConverter messageConverter) {
		this.connectionFactory = connectionFactory;
		this.messageConverter = messageConverter;
	}

	public MessageListenerAdapter messageListenerAdapter(Object delegate, String method) {
		// Without a response destination, replies go only to the request's JMSReplyTo. With
		// neither, a non-null return value makes Spring fail the reply.
		return messageListenerAdapter(delegate, method, Optional.empty(), Optional.empty());
	}

	/**
	 * A non-null return value of the method is sent to the given response queue or topic.
	 */
	public MessageListenerAdapter messageListenerAdapter(Object delegate, String method,
			Optional<String> defaultResponseQueue, Optional<String> defaultResponseTopic) {
		MessageListenerAdapter adapter = new MessageListenerAdapter(delegate);
		adapter.setDefaultListenerMethod(method);
		// The same converter reads the request and writes any reply.
		adapter.setMessageConverter(messageConverter);
		defaultResponseQueue.ifPresent(adapter::setDefaultResponseQueueName);
		// Queue and topic set the same default destination in Spring, so when both are given the
		// topic wins.
		defaultResponseTopic.ifPresent(adapter::setDefaultResponseTopicName);
		return adapter;
	}

	public DefaultMessageListenerContainer messageListenerContainer(MessageListenerAdapter listener,
			String destination, boolean pubSub) {
		// A single consumer, so messages are handled one at a time in arrival order.
		return messageListenerContainer(listener, destination, pubSub, "1");
	}

	/**
	 * concurrency is e.g. "1-16"; a topic must keep one consumer.
	 */
	public DefaultMessageListenerContainer messageListenerContainer(MessageListenerAdapter listener,
			String destination, boolean pubSub, String concurrency) {
		DefaultMessageListenerContainer container = new DefaultMessageListenerContainer();
		container.setConnectionFactory(connectionFactory);
		container.setDestinationName(destination);
		// true makes the destination name resolve as a topic, false as a queue.
		container.setPubSubDomain(pubSub);
		container.setMessageListener(listener);
		container.setConcurrency(concurrency);
		// The container is returned uninitialized. Registering it as a Spring bean lets the
		// context initialize and start it.
		return container;
	}
}
