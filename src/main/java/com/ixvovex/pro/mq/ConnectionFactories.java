package com.ixvovex.pro.mq;

import com.ixvovex.pro.job.runner.jms.ExceptionHandler;

import jakarta.jms.ConnectionFactory;

import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.springframework.jms.connection.SingleConnectionFactory;
import org.springframework.stereotype.Component;

/**
 * Picks the JMS client for a broker URL. All connections of the server share one connection,
 * which is renewed after a failure.
 */
@Component
public class ConnectionFactories {

    public ConnectionFactory connectionFactory(String user, String password, String brokerUrl,
            ExceptionHandler exceptionHandler) {
        if (brokerUrl == null || !brokerUrl.startsWith("tcp://")) {
            throw new IllegalArgumentException("No JMS client for broker URL '" + brokerUrl
                    + "': this server connects to Artemis brokers on tcp://host:port only");
        }
        // The on-premise configuration has no broker credentials and returns empty strings.
        ActiveMQConnectionFactory artemis = new ActiveMQConnectionFactory(brokerUrl, emptyToNull(user),
                emptyToNull(password));

        SingleConnectionFactory factory = new SingleConnectionFactory(artemis);
        factory.setExceptionListener(exceptionHandler);
        factory.setReconnectOnException(true);
        return factory;
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
