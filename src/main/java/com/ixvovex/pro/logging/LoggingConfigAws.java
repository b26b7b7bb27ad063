/*
 * Wires three logging pipelines for the AWS profile: metering telemetry, audit and security
 * events. In each pipeline a converter feeds a LoggingServiceAws, which a LogEventProcessor wraps.
 * Spring connects the stages through the bean method parameters, matching them by their generic
 * type so that each pipeline gets its own converter and service.
 */
package com.ixvovex.pro.logging;

import com.ixvovex.armi.ILogEvent;
import com.ixvovex.pro.logging.security.SecurityEvent;
import com.ixvovex.pro.logging.security.SecurityEventConverter;
import com.ixvovex.pro.metering.SessionMetricEvent;
import com.ixvovex.pro.service.config.EnvironmentVariables;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("AWS")
public class LoggingConfigAws {
    @Bean
    public LogEventConverter<SessionMetricEvent> meteringTelemetryLogEventConverter() {
        return new MeteringTelemetryLogEventConverter();
    }

    @Bean
    public ILoggingService<SessionMetricEvent> meteringTelemetryLoggingService(LogEventConverter<SessionMetricEvent> meteringTelemetryLogEventConverter) {
        // The environment value becomes LoggingServiceAws's log group name; the stream inside that
        // group is named after the host.
        return new LoggingServiceAws<>(meteringTelemetryLogEventConverter, EnvironmentVariables.TELEMETRY_LOG_STREAM.get());
    }

    @Bean
    public LogEventProcessor<SessionMetricEvent> meteringTelemetryLogEventProcessor(ILoggingService<SessionMetricEvent> meteringTelemetryLoggingService) {
        return new LogEventProcessor<SessionMetricEvent>(meteringTelemetryLoggingService);
    }

    @Bean
    public LogEventConverter<ILogEvent> auditLogEventConverter() {
        return new AuditLogEventConverter();
    }

    @Bean
    public ILoggingService<ILogEvent> auditLoggingService(LogEventConverter<ILogEvent> auditLogEventConverter) {
        return new LoggingServiceAws<>(auditLogEventConverter, EnvironmentVariables.AUDIT_LOG_STREAM.get());
    }

    @Bean
    public LogEventProcessor<ILogEvent> auditLogEventProcessor(ILoggingService<ILogEvent> auditLoggingService) {
        return new LogEventProcessor<ILogEvent>(auditLoggingService);
    }

    @Bean
    public ILoggingService<SecurityEvent> securityEventLoggingService(SecurityEventConverter converter) {
        return new LoggingServiceAws<>(converter, EnvironmentVariables.SECURITY_LOG_STREAM.get());
    }

    @Bean
    public LogEventProcessor<SecurityEvent> securityEventProcessor(ILoggingService<SecurityEvent> securityEventLoggingService) {
        return new LogEventProcessor<SecurityEvent>(securityEventLoggingService);
    }
}
