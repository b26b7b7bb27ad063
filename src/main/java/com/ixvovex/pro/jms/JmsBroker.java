/*
 * Starts a JMS broker outside the CLOUD profile after injection and stops it before the bean is
 * destroyed. Startup reads the listen.uri property from the broker config file at the path the
 * directory structure service gives. It then starts BrokerRunner with that URI, a fixed broker
 * name and the JMS folder. The brokerRunner field is the shared state: it stays null when no
 * broker was started, and both the start guard and the stop method check it.
 */
package com.ixvovex.pro.jms;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.service.config.DirectoryStructureService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!CLOUD")
public class JmsBroker {

    private static final String JMS_BROKER_NAME = "ixvovexProJms";
    private static final String LISTEN_URI = "listen.uri";

    private @InjectLogger Logger logger;
    private @Inject DirectoryStructureService directoryStructureService;
    private BrokerRunner brokerRunner = null;

    @PostConstruct
    public void initializeService() {
        // A second call while a broker runs only logs a warning, so a second broker is not
        // started.
        if (brokerRunner != null) {
            logger.warn("JMS broker is already running...");
            return;
        }

        File jmsBrokerConfigFilePath = new File(directoryStructureService.getJmsBrokerConfigFilePath());
        if (!jmsBrokerConfigFilePath.exists()) {
            throw new BeanInitializationException("Could not find config file " + jmsBrokerConfigFilePath);
        }

        try(FileInputStream fis = new FileInputStream(jmsBrokerConfigFilePath);){
            Properties properties = new Properties();
            properties.load(fis);
            if (!properties.containsKey(LISTEN_URI)) {
                throw new BeanInitializationException(
                        "Could not find property " + LISTEN_URI + " in config file " + jmsBrokerConfigFilePath);
            }
            String listenUri = properties.getProperty(LISTEN_URI);

            // A listen.uri that is present but empty disables the broker: brokerRunner stays null,
            // and finalizeService then only logs.
            if (listenUri.isEmpty()) {
                logger.info("{} property is empty, won't start JMS broker at all", LISTEN_URI);
            } else {
                logger.info("Starting JMS broker listening on {}...", listenUri);

                brokerRunner = BrokerRunner.start(listenUri, JMS_BROKER_NAME,
                        directoryStructureService.getJmsFolder());

                logger.info("JMS broker has started.");
            }
        } catch (Exception e) {
            // Every failure in the block is wrapped again with the file path, including load I/O
            // errors and the missing-property exception thrown above.
            throw new BeanInitializationException("Could not start broker using config file " + jmsBrokerConfigFilePath,
                    e);
        }
    }

    @PreDestroy
    protected void finalizeService() throws Exception {
        if (brokerRunner != null) {
            logger.info("Stopping JMS broker...");

            brokerRunner.stop();

            logger.info("JMS broker has stopped.");
        } else {
            logger.info("JMS broker is not running, nothing to stop.");
        }
    }
}
