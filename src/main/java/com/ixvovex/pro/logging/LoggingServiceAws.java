/*
 * Sends batches of log events to CloudWatch Logs, into the configured log group and a stream named
 * after this host. The stream is created once after injection. Each batch then goes out with the
 * sequence token kept from the previous successful put. Token mismatches are repaired from the
 * error and retried, and throttling is retried with exponential backoff. Any other service error,
 * or any rejected event, is logged and thrown.
 */
package com.ixvovex.pro.logging;

import com.ixvovex.pro.common.HostUtils;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.job.runner.config.AwsConfig;
import com.ixvovex.pro.service.aws.ServiceHolderAws;
import com.amazonaws.services.logs.model.AWSLogsException;
import com.amazonaws.services.logs.model.CreateLogStreamRequest;
import com.amazonaws.services.logs.model.DataAlreadyAcceptedException;
import com.amazonaws.services.logs.model.InputLogEvent;
import com.amazonaws.services.logs.model.InvalidSequenceTokenException;
import com.amazonaws.services.logs.model.PutLogEventsRequest;
import com.amazonaws.services.logs.model.PutLogEventsResult;
import com.amazonaws.services.logs.model.ResourceAlreadyExistsException;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;

public class LoggingServiceAws<T> extends LoggingServiceCloudBase<T> {

    final String logGroupName;
    /**
     * Starts null so the first put is sent without a token. Afterwards it holds the token returned
     * by the last put, or the one that an error reported as expected.
     */
    final AtomicReference<String> sequenceToken = new AtomicReference<>(null);

    static final int MAX_BATCH_SIZE_BYTES = 1_048_576;
    static final int MAX_BATCH_EVENT_COUNT = 10_000;

    @Inject
    private ServiceHolderAws cloudServiceHolder;

    @InjectLogger
    private Logger logger;

    @Override
    protected void postEvents(List<EventWithTimestamp> events) {
        this.saveToCloudWatch(events, 0);
    }

    @Override
    protected boolean exceedsBatchLimits(int batchSize, int eventsCount) {
        // A batch trips the limit once its size passes 1,048,576 bytes or its count reaches
        // exactly 10,000 events.
        return batchSize > MAX_BATCH_SIZE_BYTES || eventsCount == MAX_BATCH_EVENT_COUNT;
    }

    public LoggingServiceAws(LogEventConverter<T> logEventConverter, String logGroupName) {
        super(logEventConverter);
        this.logGroupName = logGroupName;
    }

    private void saveToCloudWatch(List<EventWithTimestamp> logEvents, int currentTry) {
        List<InputLogEvent> inputLogEvents = logEvents.stream()
                .map(event -> new InputLogEvent().withMessage(event.message).withTimestamp(event.timestamp))
                .collect(Collectors.toList());

        PutLogEventsRequest request = new PutLogEventsRequest(logGroupName, getLogStreamName(), inputLogEvents);
        request.setSequenceToken(sequenceToken.get());
        try {
            PutLogEventsResult result = this.cloudServiceHolder.getAwsLogsClient().putLogEvents(request);
            // A partially rejected put fails the whole batch, and the token is left unchanged.
            if (result.getRejectedLogEventsInfo() != null) {
                logger.error("Error while persisting {}", logEvents.stream().map(s -> s.message + new Date(s.timestamp)).collect(Collectors.joining(", ")));
                throw new IllegalStateException("Could not fully persist events at log group " + logGroupName + " and log stream " + getLogStreamName() + ": " + result.getRejectedLogEventsInfo());
            }
            sequenceToken.set(result.getNextSequenceToken());
        } catch (InvalidSequenceTokenException e) {
            logger.error("saveToCloudWatch:", e);
            // Adopts the token the service expects and resends the same batch with the same try
            // count, so no backoff is applied.
            sequenceToken.set(e.getExpectedSequenceToken());
            this.saveToCloudWatch(logEvents, currentTry);
        } catch (DataAlreadyAcceptedException e) {
            logger.error("saveToCloudWatch:", e);
            sequenceToken.set(e.getExpectedSequenceToken());
            this.saveToCloudWatch(logEvents, currentTry);
        } catch (AWSLogsException e) {
            if (e.getErrorCode().equals("ThrottlingException")) {
                long minSleepMillis = 10;
                int maxSleepMillis = 5_000; // 5 seconds
                // The wait doubles from 10 ms with each throttled attempt: tries 0, 1 and 2 sleep
                // 10, 20 and 40 ms. From try 9 onward the computed 5,120 ms is capped at 5,000 ms.
                long sleepDuration = getSleepDuration(currentTry, minSleepMillis, maxSleepMillis);
                logger.info("{} / {}, will try again after {} milliseconds", e.getErrorCode(), e.getErrorMessage(), sleepDuration);
                try {
                    Thread.sleep(sleepDuration);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag. Later sleeps then throw at once, so the
                    // remaining retries go ahead without waiting.
                    Thread.currentThread().interrupt();
                }
                this.saveToCloudWatch(logEvents, currentTry + 1);
                // Returning keeps the handler from falling through to the error log and rethrow
                // below.
                return;
            }
            logger.error("Got AWSLogsException {} / {}",
                    e.getErrorCode(), e.getErrorMessage()
            );
            throw e;
        }
    }

    String getLogStreamName() {
        return AwsConfig.safeString(HostUtils.getThisHostName());
    }

    long getSleepDuration(int currentTry, long minSleepMillis, long maxSleepMillis) {
        // Negative tries are treated as 0, so the wait never drops below the minimum.
        int currentTryMax = Math.max(0, currentTry);
        int base = 2;
        long currentSleepMillis = (long) (minSleepMillis * Math.pow(base, currentTryMax));
        return Math.min(currentSleepMillis, maxSleepMillis);
    }

    /**
     * Runs after field injection, because cloudServiceHolder is not yet set while the constructor
     * runs. An existing stream counts as success, while other errors escape and fail bean
     * creation.
     */
    @PostConstruct
    void createLogStreamIfNeeded() {
        String streamName = getLogStreamName();
        try {
            this.cloudServiceHolder.getAwsLogsClient().createLogStream(new CreateLogStreamRequest(logGroupName, streamName));
            logger.info("Created log stream {} at log group {}", streamName, logGroupName);
        } catch (ResourceAlreadyExistsException ignored) {
            logger.info("Log stream {} already exists at log group {}", streamName, logGroupName);
        }
    }
}
