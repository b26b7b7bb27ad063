/*
 * Active whenever the CLOUD profile is not, this writes each event as one JSON trace message, so
 * output appears only when trace logging is enabled for this logger.
 */
package com.ixvovex.pro.logging.security;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.logging.ILoggingService;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link ILoggingService} that writes a list of {@link SecurityEvent} to the log at trace level
 */
@Component
@Profile("!CLOUD")
public class SecurityEventLoggingServiceLocal implements ILoggingService<SecurityEvent> {

    @InjectLogger
    private Logger logger;

    @Inject
    private SecurityEventConverter converter;

    @Override
    public List<SecurityEvent> handle(List<SecurityEvent> logEvents) {
        logEvents.forEach(e -> logger.trace(converter.convert(e, false)));
        // Returns an empty list for any input, including an empty one.
        return Collections.emptyList();
    }

    @Override
    public String getType() {
        // The converter always returns Optional.of("Security"), so get never throws here.
        return converter.getType().get();
    }

}
