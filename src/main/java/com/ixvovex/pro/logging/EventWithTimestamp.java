/*
 * Holds one converted log message and its event time in epoch milliseconds.
 */
package com.ixvovex.pro.logging;

public class EventWithTimestamp  {

		public String message;
		public Long timestamp;

}
