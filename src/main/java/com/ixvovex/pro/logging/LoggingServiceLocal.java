/*
 * Writes each event's toString at trace level and returns an empty list, so no event is ever left
 * unhandled.
 */
package com.ixvovex.pro.logging;

import com.ixvovex.pro.common.InjectLogger;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

public class LoggingServiceLocal<T> implements ILoggingService<T> {
    @InjectLogger
    private Logger logger;
    
    @Override
    public List<T> handle(List<T> logEvents) {
        logEvents.forEach(e -> logger.trace(e.toString()));
        return Collections.emptyList();
    }

    @Override
    public String getType() {
        return "LOCAL";
    }


}
