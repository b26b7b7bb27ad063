package com.ixvovex.pro.exceptions;

/**
 * StorageServiceException is a service exception that is thrown due to an
 * unexpected and unknown exception from the storage service.
 *
 * 
 */
public class StorageServiceException extends ServiceException {

    public StorageServiceException(final int aErrorCode, final String firstMessage,
            final String secondMessage) {
        // The message is formatted here and then passed to the two-argument super constructor, so
        // it is formatted only once.
        super(aErrorCode, buildErrorMessage(aErrorCode, firstMessage, secondMessage));
    }

    public StorageServiceException(final int aErrorCode, final String aMessage) {
        super(aErrorCode, aMessage);
    }
}
