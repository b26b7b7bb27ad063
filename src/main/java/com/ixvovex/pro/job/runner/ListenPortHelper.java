/*
 * Polls a host and port until something accepts connections, either through a plain TCP connect or
 * through an HTTP request whose response reports a known content length. waitUntilPortIsListening
 * calls isPortListening every 100 ms and gives up with an ExpectedUserException once three times
 * the configured connection timeout has passed. The static probes catch IOException and return
 * false, so a refused or failing connection just leads to another round.
 */
package com.ixvovex.pro.job.runner;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.i18n.IMessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.service.config.ConfigurationService;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class ListenPortHelper {
    @Inject
    private ConfigurationService configurationService;
    @Inject
    private IMessageSupport messageSource;
    @InjectLogger
    private Logger logger;
    public void waitUntilPortIsListening(String host, int port, boolean isHttp) throws UserException {
        long startTime = System.currentTimeMillis();

        // wait up to three times the configured connection timeout, polling every 100ms
        int connectionTimeout = configurationService.getArmiConnectionTimeout() * 3;
        // The tripled value is added to a millisecond clock, so it is treated as milliseconds: a
        // configured 5000 gives a deadline 15000 ms after the start.
        long timeoutTime = startTime + connectionTimeout;
        while (!isPortListening(host, port, isHttp)) {
            // The deadline is checked only after a failed probe, so the total wait can run past it
            // by the length of one probe.
            if (System.currentTimeMillis() > timeoutTime) {
                logger.error("{}:{} was not available after {} milliseconds", host, port, connectionTimeout);
                throw new ExpectedUserException(
                        MessageSupport.Message.PROMSG_PROCESS_TIMEOUT_EXCEPTION.getCode(),
                        messageSource.getMessage(MessageSupport.Message.PROMSG_PROCESS_TIMEOUT_EXCEPTION, connectionTimeout)
                );
            }
            logger.debug("{}:{} not yet available", host, port);
            try {
                // An interrupt is caught and does not end the loop; only a successful probe or the
                // deadline does.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // do nothing
            }
        }
        logger.info("{}:{} became available (took {} seconds)", host, port, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime));
    }
    public static boolean isPortListening(String host, int port, boolean isHttp) {
        if (isHttp) {
            return isHttpPortListening(host, port);
        } else {
            return isSocketPortListening(host, port);
        }
    }
    static boolean isSocketPortListening(String host, int port) {
        try (Socket runningSocket = new Socket()) {
            // connect is called with no timeout argument; any IOException, such as a refusal,
            // counts as not listening.
            runningSocket.connect(new InetSocketAddress(host, port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    static boolean isHttpPortListening(String host, int port) {
        try {
            URL url = new URL("http", host, port, "/");
            URLConnection connection = url.openConnection();
            // The one-second read timeout limits the wait for the response; no connect timeout is
            // set here.
            connection.setReadTimeout(1000);
            connection.connect();
            int contentLength = connection.getContentLength();
            // URLConnection reports -1 when the length is not known, so a response without a
            // Content-Length header counts as not listening.
            return contentLength > -1;
        } catch (IOException e) {
            return false;
        }
    }
}
