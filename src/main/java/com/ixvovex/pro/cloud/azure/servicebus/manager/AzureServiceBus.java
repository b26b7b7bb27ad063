/*
 * Makes sure the Service Bus entities this server needs exist, creating only what is missing. init
 * must run first: it takes the namespace name from the host of BROKER_URI, looks that namespace up
 * among those the resource manager lists, and fixes the subscriber id for this instance's topic
 * subscriptions. Each register method asks for the entity by name through find, which turns a 404
 * into null, and defines it only on null, so running them again at every start leaves existing
 * entities as they are. registerTopic must have run for a topic before registerTopicSubscriber.
 */
package com.ixvovex.pro.cloud.azure.servicebus.manager;

import com.ixvovex.pro.common.HostUtils;
import com.ixvovex.pro.service.config.EnvironmentVariables;
import com.azure.core.management.exception.ManagementException;
import com.azure.resourcemanager.AzureResourceManager;
import com.azure.resourcemanager.servicebus.models.ServiceBusNamespace;
import com.azure.resourcemanager.servicebus.models.Topic;

import java.net.URI;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the Service Bus topics, topic subscriptions and queues this server uses, where they do
 * not exist yet, through the management API of the namespace that BROKER_URI points at
 * (amqps://&lt;namespace&gt;.servicebus.windows.net).
 */
public class AzureServiceBus {
    private static final Logger logger = LoggerFactory.getLogger(AzureServiceBus.class);

    private final ServiceBusNamespace namespace;
    private final String subscriberId;

    private AzureServiceBus(ServiceBusNamespace namespace, String subscriberId) {
        this.namespace = namespace;
        this.subscriberId = subscriberId;
    }

    public static AzureServiceBus init(AzureResourceManager azureResourceManager) {
        String brokerUri = EnvironmentVariables.BROKER_URI.get();
        // An unset variable or a URI with no authority part gives a null host; a string that is
        // not a valid URI makes URI.create throw IllegalArgumentException instead.
        String host = brokerUri == null ? null : URI.create(brokerUri).getHost();
        if (host == null) {
            throw new IllegalStateException("BROKER_URI has no host: " + brokerUri);
        }
        String namespaceName = host.split("\\.")[0];

        // Matches ignoring case and takes the first hit; init fails when no listed namespace has
        // this name.
        ServiceBusNamespace namespace = azureResourceManager.serviceBusNamespaces().list().stream()
                .filter(n -> n.name().equalsIgnoreCase(namespaceName))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Service Bus namespace not found: " + namespaceName));

        // One subscription per server instance, so that every instance gets every topic message.
        String subscriberId = EnvironmentVariables.AZURE_TOPIC_SUBSCRIPTIION_POSTFIX.getOr(HostUtils.getThisHostName());

        logger.info("Service Bus namespace {}, subscriber id {}", namespace.name(), subscriberId);
        return new AzureServiceBus(namespace, subscriberId);
    }

    public void registerTopic(String topicName) {
        if (find(() -> namespace.topics().getByName(topicName)) == null) {
            logger.info("creating Service Bus topic {}", topicName);
            namespace.topics().define(topicName).create();
        }
    }

    /**
     * Adds this instance's subscription to the topic, which must exist already.
     */
    public void registerTopicSubscriber(String topicName) {
        // Not wrapped in find, so a topic that does not exist raises ManagementException here
        // instead of being created.
        Topic topic = namespace.topics().getByName(topicName);
        if (find(() -> topic.subscriptions().getByName(subscriberId)) == null) {
            logger.info("creating Service Bus subscription {} on topic {}", subscriberId, topicName);
            topic.subscriptions().define(subscriberId).create();
        }
    }

    public void registerQueue(String queueName) {
        if (find(() -> namespace.queues().getByName(queueName)) == null) {
            logger.info("creating Service Bus queue {}", queueName);
            namespace.queues().define(queueName).create();
        }
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    /**
     * The entity, or null when the service answers 404.
     */
    private static <T> T find(Supplier<T> getter) {
        try {
            return getter.get();
        } catch (ManagementException e) {
            // Only a 404 that carries a response means absent; every other failure, including one
            // without a response, goes back to the caller.
            if (e.getResponse() != null && e.getResponse().getStatusCode() == 404) {
                return null;
            }
            throw e;
        }
    }
}
