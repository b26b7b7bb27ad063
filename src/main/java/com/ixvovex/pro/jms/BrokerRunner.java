package com.ixvovex.pro.jms;

import java.io.File;

import org.apache.activemq.artemis.api.core.SimpleString;
import org.apache.activemq.artemis.core.config.Configuration;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.JournalType;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;

/**
 * The embedded Artemis broker of the on-premise server: one acceptor on the listen URI, the
 * journal in the given folder, no security.
 */
public class BrokerRunner {

    private final EmbeddedActiveMQ broker;

    /**
     * Only start() creates instances, so every instance wraps a broker that was started.
     */
    private BrokerRunner(EmbeddedActiveMQ broker) {
        this.broker = broker;
    }

    /**
     * Starts the broker and returns once it accepts connections, e.g. on "tcp://0.0.0.0:61616".
     */
    public static BrokerRunner start(String listenUri, String name, String folder) throws Exception {
        // Persistence with an NIO journal keeps messages across restarts. All four stores go under
        // folder; for example, folder "/var/pro" puts the journal in "/var/pro/journal".
        Configuration configuration = new ConfigurationImpl()
                .setName(name)
                .setSecurityEnabled(false)
                .setPersistenceEnabled(true)
                .setJournalType(JournalType.NIO)
                .setJournalDirectory(folder + File.separator + "journal")
                .setBindingsDirectory(folder + File.separator + "bindings")
                .setPagingDirectory(folder + File.separator + "paging")
                .setLargeMessagesDirectory(folder + File.separator + "large-messages")
                // A nearly full disk must not block the server's own messages.
                .setMaxDiskUsage(-1)
                .setJMXManagementEnabled(false)
                .addAddressSetting("#", new AddressSettings()
                        .setDeadLetterAddress(SimpleString.of("DLQ"))
                        .setExpiryAddress(SimpleString.of("ExpiryQueue")))
                .addAcceptorConfiguration("ixvovex", listenUri);

        EmbeddedActiveMQ broker = new EmbeddedActiveMQ();
        broker.setConfiguration(configuration);
        // If start throws, no BrokerRunner is returned and the caller has nothing to stop.
        broker.start();
        return new BrokerRunner(broker);
    }

    /**
     * Stops the broker. Persisted messages stay in the journal under folder.
     */
    public void stop() throws Exception {
        broker.stop();
    }
}
