package com.ixvovex.pro.logging;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Generic base class to transform arbitrary log events into strings
 */
public abstract class LogEventConverter<T> {
	Logger logger = LoggerFactory.getLogger(LogEventConverter.class);

	/**
	 * Generic class for log-event/emitter independent conversion, handling of maximum string sizes, etc.
	 * @param logEvent which should be converted to a String suitable for logging
	 * @return the log-event as a String
	 */
	protected abstract String convert(T logEvent, boolean shouldTruncate); 

	/**
	 * @return the time of the log event in epoch milliseconds
	 */
	protected abstract Long eventTime(T logEvent);
	protected abstract Optional<String> getType() ;

	// each entry has a timestamp and that must be accounted for
	static final int MAX_TIMESTAMP_SIZE = 128; 
	/**
	 * 256 KiB, i.e. 262,144 bytes per event including metadata.
	 */
	static final int MAX_EVENT_SIZE_BYTES = 256*1024; 
		
	static final int HEADER_SIZE = 26; 	
	
	// maximum number of characters of an oversized message written to the warning log
	static final int MAX_LOG_LINE_LENGTH = 2800;
	
	/**
	 * @param message
	 * @return the sum of the string length and all metadata and headers needed to log event
	 */
	public int getMessageSize(String message) {
		// Overhead is 128 + 26 = 154 bytes. A 262,000-byte message gives 262,154, at or over the
		// limit, so it is truncated.
		int metaDataSize = MAX_TIMESTAMP_SIZE + HEADER_SIZE;		
        return metaDataSize + message.getBytes(StandardCharsets.UTF_8).length;
	}
	

	public EventWithTimestamp convert(T logEvent) {
        String message = convert(logEvent, false);

        int messageSize = getMessageSize(message);
        // Reaching this point takes at least 261,990 UTF-8 bytes, hence at least 87,330
        // characters, so the 2800-character substring cannot go out of range.
        if (messageSize >= MAX_EVENT_SIZE_BYTES) {            
            String loggedMessage = message.substring(0, MAX_LOG_LINE_LENGTH);
            logger.warn(		"Unable to write full log event, "
					    	+	"length = " + messageSize + " while maximum = " + MAX_EVENT_SIZE_BYTES
					    	+	", truncating: " + loggedMessage
            );
            
            // The truncated form is not size-checked again.
            message = convert(logEvent, true);            
        }
        final String finalMessage = message;
		return new EventWithTimestamp(){{
			timestamp = eventTime(logEvent);
			this.message = finalMessage;
		}};
	}
}
