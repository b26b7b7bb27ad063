/*
 * Checked data-access exception that passes an error code, a message object and its parts
 * unchanged to PROException.
 */
package com.ixvovex.pro.exceptions;

import com.ixvovex.pro.data.i18n.MessageSupport;

public class DaoException extends PROException {
    private static final long serialVersionUID = 1L;

    public DaoException(final int aErrorCode, final MessageSupport.Message aMessageObject, final Object... aMessageParts) {
        super(aErrorCode, aMessageObject, aMessageParts);
    }
}
