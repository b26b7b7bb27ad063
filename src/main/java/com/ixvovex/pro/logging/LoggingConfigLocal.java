/*
 * Outside the CLOUD profile, routes audit and security events to local logging services, each
 * drained by its own LogEventProcessor. The audit service is created here, while the security
 * service is taken from the context.
 */
package com.ixvovex.pro.logging;

import com.ixvovex.armi.ILogEvent;
import com.ixvovex.pro.logging.security.SecurityEvent;
import com.ixvovex.pro.logging.security.SecurityEventLoggingServiceLocal;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Local logging configuration (dummy)
 */
@Component
@Profile("!CLOUD")
public class LoggingConfigLocal {
    //Audit logging
    @Bean
    public ILoggingService<ILogEvent> auditLoggingService() {
        return new LoggingServiceLocal<>();
    }
    @Bean
    public LogEventProcessor<ILogEvent> auditLogEventProcessor(ILoggingService<ILogEvent> auditLoggingService) {
        // Created but not started; run() only begins once start() launches its thread.
        return new LogEventProcessor<>(auditLoggingService);
    }

    // SecurityEvent Logging
    @Bean
    public LogEventProcessor<SecurityEvent> securityEventProcessor(SecurityEventLoggingServiceLocal securityEventLoggingServiceLocal) {
        return new LogEventProcessor<>(securityEventLoggingServiceLocal);
    }
}
