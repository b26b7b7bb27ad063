package com.ixvovex.pro.logging;

import java.util.List;

/**
 * Interface for logging services
 */
public interface ILoggingService<T> {
	/**
	 * logs the given batch of events
	 * @param logEvents batch of events which should be logged
	 * @return list of events which could not be logged
	 */
	List<T> handle(List<T> logEvents);
	
	/**
	 * 
	 * @return type of log log event, which will be translated to names of streams, files or contained format ...
	 */
	String getType();
}
