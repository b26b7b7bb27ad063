/*
 * A Spring lifecycle bean that hands each security event to the log event processor, and starts
 * and stops that processor along with itself.
 */
package com.ixvovex.pro.logging.security;

import com.ixvovex.pro.logging.LogEventProcessor;

import jakarta.inject.Inject;

import org.springframework.context.Lifecycle;
import org.springframework.stereotype.Component;

@Component
public class SecurityEventHandler implements Lifecycle {

    private boolean isRunning;

    @Inject
    private LogEventProcessor<SecurityEvent> logEventProcessor;

    public void handleEvent(SecurityEvent event) {
        logEventProcessor.push(event);
    }

    @Override
    public void start() {
        logEventProcessor.start();
        // The flag is set only after the processor has started, so isRunning stays false if start
        // throws.
        isRunning = true;
    }

    @Override
    public void stop() {
        logEventProcessor.stop();
        isRunning = false;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }
}
