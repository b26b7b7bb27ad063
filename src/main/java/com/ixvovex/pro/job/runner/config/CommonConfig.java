/*
 * Spring bean definitions for JMS. The JSON message converter is built first and then handed to
 * both factories, which bind it to the connection factory. The JMS template for the session state
 * change queue and the cache topic listener container are then built from those factories. With
 * the CLOUD profile active, the session template bean is not defined.
 */
package com.ixvovex.pro.job.runner.config;

import com.ixvovex.pro.cache.CacheConfig;
import com.ixvovex.pro.job.runner.cache.CacheService;
import com.ixvovex.pro.job.runner.jms.ExceptionHandler;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.jms.ConnectionFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.support.converter.MappingJackson2MessageConverter;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.jms.support.converter.MessageType;

/**
 * JMS beans shared by every profile, imported by JmsConfigCommon. Messages are JSON text messages
 * whose "_type" property names the class of the body.
 */
public class CommonConfig {

	@Bean
	public ExceptionHandler exceptionHandler() {
		return new ExceptionHandler();
	}

	@Bean
	public MessageConverter jmsMessageConverter() {
		// Unknown JSON properties are ignored rather than failing, and fields of any visibility
		// are used, so message classes need no getters or setters.
		ObjectMapper objectMapper = new ObjectMapper()
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
		MappingJackson2MessageConverter converter = new MappingJackson2MessageConverter();
		converter.setObjectMapper(objectMapper);
		// Sends the JSON as a TextMessage instead of a BytesMessage.
		converter.setTargetType(MessageType.TEXT);
		// On send, the converter writes the body's class name into "_type"; on receive, it uses
		// that property to pick the class to read into. Sender and receiver therefore need the
		// class under the same name.
		converter.setTypeIdPropertyName("_type");
		return converter;
	}

	@Bean
	public JmsListenerFactory jmsListenerFactory(ConnectionFactory connectionFactory, MessageConverter jmsMessageConverter) {
		return new JmsListenerFactory(connectionFactory, jmsMessageConverter);
	}

	@Bean
	public JmsTemplateFactory jmsTemplateFactory(ConnectionFactory connectionFactory, MessageConverter jmsMessageConverter) {
		return new JmsTemplateFactory(connectionFactory, jmsMessageConverter);
	}

	/**
	 * Used by SessionStateChangeService, the on-premise session gateway.
	 */
	@Bean(name = "sessionStateChangeRequestJmsTemplate")
	@Profile("!CLOUD")
	public JmsTemplate sessionStateChangeRequestJmsTemplate(JmsTemplateFactory jmsTemplateFactory) {
		// The bean exists only when the CLOUD profile is inactive, so anything that injects it by
		// name must be excluded from CLOUD as well.
		return jmsTemplateFactory.jmsTemplate(QueuesAndTopics.SESSION_STATE_CHANGE_REQUEST_QUEUE.get(), false);
	}

	/**
	 * Every node refreshes its caches for the DNS name published on the cache topic.
	 */
	@Bean(name = "cacheListenerContainer")
	public DefaultMessageListenerContainer cacheListenerContainer(JmsListenerFactory jmsListenerFactory, CacheService cacheService) {
		// The adapter calls cacheService.refreshCache with the converted body, so the body must
		// convert to a String. pubSub true means a topic with the default concurrency of "1", so
		// each node has one consumer and every node gets every message.
		return jmsListenerFactory.messageListenerContainer(jmsListenerFactory.messageListenerAdapter(cacheService, "refreshCache"),
				QueuesAndTopics.getTopicForSubscribe(CacheConfig.CACHE_TOPIC), true);
	}
}
