/*
 * Checked file exception that carries PROException's code and message, plus a cause.
 */
package com.ixvovex.pro.exceptions;

import com.ixvovex.pro.data.i18n.MessageSupport;

public class FileException extends PROException {
    private static final long serialVersionUID = 1L;

    public FileException(final int aErrorCode, final MessageSupport.Message aMessageObject, final Throwable aCause,
            final Object... aMessageParts) {
        super(aErrorCode, aMessageObject, aMessageParts);
        // The super call sets no cause, so this single initCause call succeeds.
        initCause(aCause);
    }

}
