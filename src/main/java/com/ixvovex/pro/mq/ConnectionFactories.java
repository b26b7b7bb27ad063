package com.ixvovex.pro.mq;

import com.ixvovex.pro.job.runner.jms.ExceptionHandler;

import jakarta.jms.ConnectionFactory;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.apache.qpid.jms.JmsConnectionFactory;
import org.springframework.jms.connection.SingleConnectionFactory;
import org.springframework.stereotype.Component;

/**
 * Picks the JMS client for a broker URL: Artemis for tcp:// (the embedded broker on premises), AMQP
 * 1.0 for amqp:// and amqps:// (the cloud brokers, such as Azure Service Bus). All connections of
 * the server share one connection, which is renewed after a failure.
 */
@Component
public class ConnectionFactories {

    public ConnectionFactory connectionFactory(String user, String password, String brokerUrl,
            ExceptionHandler exceptionHandler) {
        ConnectionFactory client;
        // The on-premise configuration has no broker credentials and returns empty strings.
        if (brokerUrl != null && brokerUrl.startsWith("tcp://")) {
            // Artemis takes the URL first; the Qpid client below takes it last.
            client = new ActiveMQConnectionFactory(brokerUrl, emptyToNull(user), emptyToNull(password));
        } else if (brokerUrl != null && brokerUrl.startsWith("amqp")) {
            client = new JmsConnectionFactory(emptyToNull(user), emptyToNull(password), brokerUrl);
        } else {
            throw new IllegalArgumentException("No JMS client for broker URL '" + brokerUrl
                    + "': this server connects to tcp:// (Artemis) and amqp(s):// brokers");
        }

        // Callers share one physical connection instead of opening one per use.
        SingleConnectionFactory factory = new SingleConnectionFactory(client);
        factory.setExceptionListener(exceptionHandler);
        // After an exception the shared connection is dropped and the next request opens a new
        // one; the handler is told of the exception as well.
        factory.setReconnectOnException(true);
        return factory;
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
