/*
 * Sends a leading run of a batch of log events to a cloud sink. Each event is converted and its
 * message size added to a running total, and the loop stops at the first event the subclass's
 * limit check rejects. The accepted events are sorted by timestamp and passed to postEvents, and
 * the rest are returned to the caller.
 */
package com.ixvovex.pro.logging;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class LoggingServiceCloudBase<T> implements ILoggingService<T> {
    private final LogEventConverter<T> logEventConverter;

    protected abstract void postEvents(List<EventWithTimestamp> events);

    protected abstract boolean exceedsBatchLimits(int totalSize, int eventsSize);

    public LoggingServiceCloudBase(LogEventConverter<T> logEventConverter) {
        super();
        this.logEventConverter = logEventConverter;
    }

    @Override
    public String getType() {
        return logEventConverter.getType().get();
    }

    @Override
    public List<T> handle(List<T> logEvents) {
        List<EventWithTimestamp> converted = new LinkedList<>();
        int totalSize = 0;
        // Starts at the list size so that, when every event fits, the returned sublist is empty.
        int notProcessedIndex = logEvents.size();

        for (int i = 0; i < logEvents.size(); i++) {
            T logEvent = logEvents.get(i);
            EventWithTimestamp event = logEventConverter.convert(logEvent);
            int newTotalSize = totalSize + logEventConverter.getMessageSize(event.message);
            // The check gets the total including this event but the count before it; with sizes
            // 40, 50 and 30 and a 100 limit, the third event fails at 120.
            if (exceedsBatchLimits(newTotalSize, converted.size())) {
                notProcessedIndex = i;
                break;
            } else {
                totalSize = newTotalSize;
                converted.add(event);
            }
        }

        if (!converted.isEmpty()) {
            converted = converted.stream()
                    .sorted((a, b) -> a.timestamp.compareTo(b.timestamp))
                    .collect(Collectors.toList());

            postEvents(converted);
        }

        // A view of logEvents from the first rejected event to the end.
        return logEvents.subList(notProcessedIndex , logEvents.size());
    }

}
