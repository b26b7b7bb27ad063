/*
 * Service exception that carries only an error code and a message.
 */
package com.ixvovex.pro.exceptions;

public class SessionAcquireTimeoutException extends ServiceException{

	public SessionAcquireTimeoutException(final int aErrorCode, final String aMessage) {
		super(aErrorCode, aMessage);
	}

}
