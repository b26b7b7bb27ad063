package com.ixvovex.pro.exceptions;

import com.ixvovex.armi.UserException;

/**
 * Base class for service exceptions that may be shown to the (API) user, but
 * for which no standard set of derived exception classes can be given since the
 * exception only occurs in the context of a specific third-party service (such
 * as the Google Drive or OneDrive service).
 *
 * 
 */
public class ServiceException extends UserException {

	private static final long serialVersionUID = 1L;

	public ServiceException(final int aErrorCode, final String aMessage) {
		super(aErrorCode, aMessage);
	}

	public ServiceException(
			final int aErrorCode,
			final String aMessage,
			final Throwable aCause) {
		super(aErrorCode, aMessage, aCause);
	}

	public ServiceException(final int aErrorCode, final String firstMessage,
            final String secondMessage) {
        // Produces the same message format as ExpectedUserException: "first / second [error
        // code]", with the second part left out when it is null or empty.
        super(aErrorCode, buildErrorMessage(aErrorCode, firstMessage, secondMessage));
    }

    public ServiceException(final int aErrorCode, final String firstMessage,
            final String secondMessage, final Throwable aCause) {
        super(aErrorCode, buildErrorMessage(aErrorCode, firstMessage, secondMessage), aCause);
    }
    
	/**
	 * Package-private, so subclasses in this package, such as StorageServiceException, can format
	 * their messages the same way. The first message must not be null.
	 */
	static String buildErrorMessage(final int aErrorCode, final String firstMessage,
            final String secondMessage) {

        StringBuilder sb = new StringBuilder(firstMessage);
        if (secondMessage != null && secondMessage.length() > 0) {
            sb.append(" / ").append(secondMessage);
        }
        sb.append(" [error ").append(aErrorCode).append("]");

        return sb.toString();
    }
}
