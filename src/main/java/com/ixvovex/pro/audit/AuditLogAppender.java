package com.ixvovex.pro.audit;

import com.ixvovex.armi.ILogEvent;
import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.pro.logging.LogEventProcessor;

import jakarta.inject.Inject;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * Audit log sink that pushes events into the processor; API services wrap it in their loggers.
 */
@Component("auditLogger")
public class AuditLogAppender implements ILogEventAppender, SmartLifecycle {

  private boolean isRunning;

  @Inject
  private LogEventProcessor<ILogEvent> auditLogEventProcessor;

  @Override
  public void append(ILogEvent logEvent) {
    auditLogEventProcessor.push(logEvent);
  }

  //---- SmartLifecycle implementation
  @Override
  public boolean isAutoStartup() {
    return true;
  }

  @Override
  public void stop(Runnable callback) {
    stop();
    callback.run();
  }

  @Override
  public void start() {
    // The processor is started before the running flag is set, so events are accepted only once it
    // is started.
    auditLogEventProcessor.start();
    isRunning = true;
  }

  @Override
  public void stop() {
    // The flag is cleared before the processor stops.
    isRunning = false;
    auditLogEventProcessor.stop();
  }

  @Override
  public boolean isRunning() {
    return isRunning;
  }

  @Override
  public int getPhase() {
    // Phase 1 is lower than the API services' phases 2 and 3, so it starts before them and stops
    // after them, and their audit events always have a running sink.
    return 1;
  }
}
