/*
 * Declares the JMS beans that JmsConfigLocal imports and JmsConfigAzure inherits: a connection
 * factory built from the configuration service's broker settings, publishing templates, and
 * listener adapter and container pairs. Each adapter routes a received message to a named method
 * of a handler bean, and its container binds the adapter to a destination from QueuesAndTopics.
 * Session callbacks and general messages arrive on topics and maintenance job requests on a queue,
 * while the templates publish to the message and cache topics.
 */
package com.ixvovex.pro.jms;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.cache.CacheConfig;
import com.ixvovex.pro.job.runner.SessionCallbackHandler;
import com.ixvovex.pro.job.runner.config.CommonConfig;
import com.ixvovex.pro.job.runner.config.JmsListenerFactory;
import com.ixvovex.pro.job.runner.config.JmsTemplateFactory;
import com.ixvovex.pro.job.runner.config.QueuesAndTopics;
import com.ixvovex.pro.job.runner.jms.ExceptionHandler;
import com.ixvovex.pro.maintenance.MaintenanceService;
import com.ixvovex.pro.messaging.MessageHandler;
import com.ixvovex.pro.mq.ConnectionFactories;
import com.ixvovex.pro.service.config.ConfigurationService;

import jakarta.inject.Inject;
import jakarta.jms.ConnectionFactory;

import java.util.Optional;

import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.listener.adapter.MessageListenerAdapter;

@Import({ CommonConfig.class })
public class JmsConfigCommon {

    protected static final String MESSAGE_TOPIC = "MessageTopic";

    private @Inject ConfigurationService configurationService;
    private @Inject ConnectionFactories connectionFactories;

    @Bean
    public ConnectionFactory connectionFactory(final ExceptionHandler exceptionHandler) {
        try {
            return connectionFactories.connectionFactory(
                    configurationService.getBrokerUsername(),
                    configurationService.getBrokerPassword(),
                    configurationService.getBrokerUrl(),
                    exceptionHandler);
        } catch (UserException e) {
            // Any UserException from the broker settings or from the factory call ends context
            // startup; the text names brokerUrl whatever the source.
            throw new BeanInitializationException("Could not get brokerUrl", e);
        }
    }

    // Several MessageListenerAdapter beans exist, so each container below finds its adapter by a
    // parameter name that matches the bean name; renaming either side breaks that match.
    @Bean(name = "sessionCallbackListener")
    public MessageListenerAdapter sessionCallbackListener(final JmsListenerFactory jmsListenerFactory,
            final SessionCallbackHandler sessionCallbackHandler) {
        return jmsListenerFactory.messageListenerAdapter(sessionCallbackHandler, "handleSessionCallback");
    }

    @Bean(name = "sessionCallbackListenerContainer")
    public DefaultMessageListenerContainer sessionCallbackListenerContainer(final JmsListenerFactory jmsListenerFactory,
            final MessageListenerAdapter sessionCallbackListener) {
        // The boolean is true for each topic container in this class and false for the queue one.
        return jmsListenerFactory.messageListenerContainer(sessionCallbackListener,
                QueuesAndTopics.SESSION_CALLBACK_TOPIC.getForSubscribe(), true);
    }

    @Bean(name = "messagingJmsTemplate")
    public JmsTemplate messagingJmsTemplate(final JmsTemplateFactory jmsTemplateFactory) {
        return jmsTemplateFactory.jmsTemplate(MESSAGE_TOPIC, true);
    }

    @Bean(name = "messagingMessageListener")
    public MessageListenerAdapter messagingMessageListener(final JmsListenerFactory jmsListenerFactory,
            final MessageHandler messageHandler) {
        return jmsListenerFactory.messageListenerAdapter(messageHandler, "handleMessage");
    }

    @Bean(name = "messagingMessageListenerContainer")
    public DefaultMessageListenerContainer messagingMessageListenerContainer(final JmsListenerFactory jmsListenerFactory,
            final MessageListenerAdapter messagingMessageListener) {
        // Subscribes under the name QueuesAndTopics derives for MESSAGE_TOPIC, while
        // messagingJmsTemplate publishes to the plain name.
        return jmsListenerFactory.messageListenerContainer(messagingMessageListener,
                QueuesAndTopics.getTopicForSubscribe(MESSAGE_TOPIC), true);
    }

    @Bean(name = "cacheJmsTemplate")
    public JmsTemplate cacheJmsTemplate(final JmsTemplateFactory jmsTemplateFactory) {
        // This class declares only a publisher for the cache topic.
        return jmsTemplateFactory.jmsTemplate(CacheConfig.CACHE_TOPIC, true);
    }

    @Bean(name = "startMaintenanceJobRequestListener")
    public MessageListenerAdapter startMaintenanceJobRequestListener(final JmsListenerFactory jmsListenerFactory,
            final MaintenanceService maintenanceService) {
        // The only adapter here given extra arguments: the name of the maintenance job callback
        // queue, which JmsConfigLocal's maintenanceJobCallbackListenerContainer reads, and an
        // empty Optional.
        return jmsListenerFactory.messageListenerAdapter(maintenanceService, "handleStartMaintenanceJobRequest",
                Optional.of(QueuesAndTopics.MAINTENANCE_JOB_CALLBACK_QUEUE.get()), Optional.empty());
    }

    @Bean(name = "startMaintenanceJobRequestListenerContainer")
    public DefaultMessageListenerContainer startMaintenanceJobRequestListenerContainer(
            final JmsListenerFactory jmsListenerFactory, final MessageListenerAdapter startMaintenanceJobRequestListener) {
        return jmsListenerFactory.messageListenerContainer(startMaintenanceJobRequestListener,
                QueuesAndTopics.MAINTENANCE_JOB_REQUEST_QUEUE.get(), false);
    }
}
