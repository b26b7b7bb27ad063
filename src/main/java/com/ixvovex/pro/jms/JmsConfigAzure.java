/*
 * Under the AZURE profile, prepares the Azure Service Bus destinations for the JMS beans inherited
 * from JmsConfigCommon. The constructor fixes the queue and topic names from the parsed component
 * version and registers the topics, subscribers and queues. It then records the bus subscriber id
 * as the topic subscriber postfix in QueuesAndTopics.
 */
package com.ixvovex.pro.jms;

import com.ixvovex.pro.azure.ServiceHolderAzure;
import com.ixvovex.pro.cache.CacheConfig;
import com.ixvovex.pro.cloud.azure.servicebus.manager.AzureServiceBus;
import com.ixvovex.pro.job.runner.config.QueuesAndTopics;
import com.ixvovex.pro.job.runner.config.VersionParser;
import com.ixvovex.pro.service.config.EnvironmentVariables;

import jakarta.inject.Inject;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("AZURE")
public class JmsConfigAzure extends JmsConfigCommon {

    @Inject
    public JmsConfigAzure(final ServiceHolderAzure serviceHolderAzure) {

        // Init queues & topics
        Integer version = VersionParser.parseVersion(EnvironmentVariables.COMPONENT_VERSION.get());
        // Runs before any QueuesAndTopics name is read below.
        QueuesAndTopics.init(version.toString());

        AzureServiceBus asb = AzureServiceBus.init(serviceHolderAzure.get());

        // Cache topic
        asb.registerTopicSubscriber(CacheConfig.CACHE_TOPIC);

        // Message topic
        asb.registerTopic(MESSAGE_TOPIC);
        asb.registerTopicSubscriber(MESSAGE_TOPIC);

        // Session callback
        asb.registerTopic(QueuesAndTopics.SESSION_CALLBACK_TOPIC.get());
        asb.registerTopicSubscriber(QueuesAndTopics.SESSION_CALLBACK_TOPIC.get());

        // Session-state-change requests
        asb.registerQueue(QueuesAndTopics.SESSION_STATE_CHANGE_REQUEST_QUEUE.get());

        // Maintenance job requests
        asb.registerQueue(QueuesAndTopics.MAINTENANCE_JOB_REQUEST_QUEUE.get());

        // Maintenance job callbacks
        asb.registerQueue(QueuesAndTopics.MAINTENANCE_JOB_CALLBACK_QUEUE.get());

        // Set last, once the bus has its subscriber id, and before Spring can call the inherited
        // bean methods on this instance.
        QueuesAndTopics.setTopicSubscriberPostfix(asb.getSubscriberId());
    }
}
