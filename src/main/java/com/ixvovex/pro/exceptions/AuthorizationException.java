package com.ixvovex.pro.exceptions;

/**
 * AuthorizationException is a user exception that is thrown when a user is not
 * authorized to a specific operation.
 *
 * 
 */
public class AuthorizationException extends ServiceException {

    /**
     * The details string is folded into the message by ServiceException as "message / details
     * [error code]".
     */
    public AuthorizationException(final int aErrorCode, final String aMessage,
            final String messageDetails) {
        super(aErrorCode, aMessage, messageDetails);
    }
}
