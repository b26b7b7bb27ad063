/*
 * Serializes security events to pretty-printed JSON for the log and exposes each event's creation
 * time and the type label "Security".
 */
package com.ixvovex.pro.logging.security;

import com.ixvovex.pro.logging.LogEventConverter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class SecurityEventConverter extends LogEventConverter<SecurityEvent> {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setDateFormat("yyyy-MM-dd HH:mm:ss,SSS").setPrettyPrinting().create();

    @Override
    protected String convert(SecurityEvent logEvent, boolean truncateMessage) {
        return GSON.toJson(logEvent);
    }

    @Override
    protected Long eventTime(SecurityEvent securityEvent) {
        return securityEvent.getTimestamp();
    }

    @Override
    public Optional<String> getType() {
        return Optional.of("Security");
    }
}
