/*
 * Abstract checked exception that holds an error code, a message object and that message's parts,
 * and returns each as given.
 */
package com.ixvovex.pro.exceptions;

import com.ixvovex.pro.data.i18n.MessageSupport;

/**
 * Base exception class for IXVOVEX PRO exceptions.
 *
 * 
 */
@SuppressWarnings("serial")
public abstract class PROException extends Exception {

    private int errorCode;
    private MessageSupport.Message messageObject;
    /**
     * Transient, so the parts are not serialized and are null after deserialization.
     */
    private transient Object[] messageParts;

    /**
     * Package-private, so only subclasses in this package can call it.
     */
    PROException(final int aErrorCode, final MessageSupport.Message aMessageObject, final Object... aMessageParts) {
        errorCode = aErrorCode;
        messageObject = aMessageObject;
        messageParts = aMessageParts;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public MessageSupport.Message getMessageObject() {
        return messageObject;
    }

    public Object[] getMessageParts() {
        return messageParts;
    }
}
