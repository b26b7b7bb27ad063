package com.ixvovex.pro.exceptions;

import com.ixvovex.armi.UserException;

/**
 * 
 * ExpectedUserException is a user exception that is thrown when a exception
 * situation occurs that is expected. The most common situation is an IXVOVEX PRO
 * API function call that can fail due to a number of underlying reasons. If the
 * user exception should be visible in the IXVOVEX PRO appliance monitoring log,
 * then the granularity of exceptions should be higher, otherwise, it is
 * sufficient for the IXVOVEX PRO appliance monitoring log to show that one of the
 * underlying reasons has caused the function call to fail.
 *
 * This class should be used when throwing UserException objects for which
 * all problem information is available upfront, since the class builds an
 * standardized end-user facing error message based on the input messages.
 * 
 * In case you have a more complex exception composition, it is more suitable to
 * use the base class UserException.
 *
 */

public class ExpectedUserException extends UserException {
	private static final long serialVersionUID = 2L;

	public ExpectedUserException(final int aErrorCode, final String aMessage) {
		super(aErrorCode, aMessage);
	}

	public ExpectedUserException(
			final int aErrorCode,
			final String aMessage,
			final Throwable aCause) {
		super(aErrorCode, aMessage, aCause);
	}

	public ExpectedUserException(final int aErrorCode, final String firstMessage, final String secondMessage) {
		// The combined message is built before the super call, so the stored text already ends
		// with the error code.
		super(aErrorCode, buildErrorMessage(aErrorCode, firstMessage,secondMessage));
	}

	public ExpectedUserException(final int aErrorCode, final String firstMessage, final String secondMessage, final Throwable aCause) {
		super(aErrorCode, buildErrorMessage(aErrorCode, firstMessage,secondMessage), aCause);
	}
	
	
    /**
     * Joins the two messages with " / " and always appends the code, e.g. (42, "Upload failed",
     * "quota") gives "Upload failed / quota [error 42]". A null or empty second message is
     * dropped: (42, "Upload failed", "") gives "Upload failed [error 42]".
     */
    protected static String buildErrorMessage(final int aErrorCode, final String firstMessage,
            final String secondMessage) {

        // The first message must not be null, because the StringBuilder constructor throws
        // NullPointerException on null.
        StringBuilder sb = new StringBuilder(firstMessage);
        if (secondMessage != null && secondMessage.length() > 0) {
            sb.append(" / ").append(secondMessage);
        }
        sb.append(" [error ").append(aErrorCode).append("]");

        return sb.toString();
    }
}
