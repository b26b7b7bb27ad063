/*
 * Under the AZURE profile, wires three logging pipelines that share one LogAnalyticsClient:
 * session metering telemetry, audit events and security events. Each pipeline pairs a
 * LoggingServiceAzure, which posts converted events, with a LogEventProcessor that feeds it
 * batches of queued events. Parameters are resolved by their generic types; for example,
 * ILoggingService<ILogEvent> receives auditLoggingService. The security pipeline takes its
 * SecurityEventConverter from the context instead of declaring one here.
 */
package com.ixvovex.pro.logging;

import com.ixvovex.armi.ILogEvent;
import com.ixvovex.pro.logging.security.SecurityEvent;
import com.ixvovex.pro.logging.security.SecurityEventConverter;
import com.ixvovex.pro.metering.SessionMetricEvent;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Logging configuration for Azure deployment
 */
@Component
@Profile("AZURE")
public class LoggingConfigAzure {
    // Metering/session telemetry logging
    @Bean
    public ILogAnalyticsClient<EventWithTimestamp> logAnalyticsClient() throws InvalidKeyException, NoSuchAlgorithmException {
    	// This one instance is injected into all three logging services below; construction fails
    	// if the HMAC algorithm is unavailable or the key is invalid.
    	return new LogAnalyticsClient<EventWithTimestamp>(); 
    }

	@Bean
    public LogEventConverter<SessionMetricEvent> meteringTelemetryLogEventConverter() {
        return new MeteringTelemetryLogEventConverter();
    }

    @Bean
    public ILoggingService<SessionMetricEvent> meteringTelemetryLoggingService(                        
            LogEventConverter<SessionMetricEvent> meteringTelemetryLogEventConverter,
            ILogAnalyticsClient<EventWithTimestamp> logAnalyticsClient
    ) {
        return new LoggingServiceAzure<SessionMetricEvent>(meteringTelemetryLogEventConverter, logAnalyticsClient );
    }

	@Bean
    public LogEventProcessor<SessionMetricEvent> meteringTelemetryLogEventProcessor(ILoggingService<SessionMetricEvent> meteringTelemetryLoggingService) {
        // The processor is only constructed here; its worker thread does not run until start() is
        // called on it.
        return new LogEventProcessor<SessionMetricEvent>(meteringTelemetryLoggingService);
    }
    
    // audit logging    	
	@Bean
	public LogEventConverter<ILogEvent> auditLogEventConverter() {
        return new AuditLogEventConverter();
    }

    @Bean
    public ILoggingService<ILogEvent> auditLoggingService(
            LogEventConverter<ILogEvent> auditLogEventConverter,
            ILogAnalyticsClient<EventWithTimestamp> logAnalyticsClient
    ) {
        return new LoggingServiceAzure<ILogEvent>(auditLogEventConverter, logAnalyticsClient);
    }

    @Bean
    public LogEventProcessor<ILogEvent> auditLogEventProcessor(ILoggingService<ILogEvent> auditLoggingService) {
        return new LogEventProcessor<ILogEvent>(auditLoggingService);
    }

	// Security Logging
	@Bean
	public ILoggingService<SecurityEvent> securityEventLoggingService(
			SecurityEventConverter converter,
            ILogAnalyticsClient<EventWithTimestamp> logAnalyticsClient
	) {
		// Same shared client; the log type sent with each post comes from this service's getType.
		return new LoggingServiceAzure<SecurityEvent>(converter, logAnalyticsClient);
	}

	@Bean
	public LogEventProcessor<SecurityEvent> securityEventProcessor(ILoggingService<SecurityEvent> securityEventLoggingService) {
		return new LogEventProcessor<SecurityEvent>(securityEventLoggingService);
	}
}
