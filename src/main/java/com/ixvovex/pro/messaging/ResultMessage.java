/*
 * Immutable message whose fields are all set once by the constructor. It reports, for one message
 * id, the delivery error code and whether that message should be removed. It also carries the
 * ticket and execution context it was created with.
 */
package com.ixvovex.pro.messaging;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.messaging.PROMessageId;
import com.ixvovex.pro.common.context.ExecutionContext;

/**
 * Message carrying the result of a message delivery: its error code and whether the message should be removed.
 */
class ResultMessage implements IPROMessage {
    private final ExecutionContext ec;
    private final PROTicket ticket;
    private final PROMessageId messageId;
    private final int error_code;
    private final boolean remove;

    @Override
    public Type getType() {
        // Lets consumers of IPROMessage tell result messages apart by this constant.
        return Type.Result;
    }

    @Override
    public PROTicket getTicket() {
        return ticket;
    }

    @Override
    public ExecutionContext getExecutionContext() {
        return ec;
    }

    public ResultMessage(ExecutionContext ec, PROTicket ticket, PROMessageId messageId, int error_code, boolean remove) {
        this.ec = ec;
        this.ticket = ticket;
        this.messageId = messageId;
        this.error_code = error_code;
        this.remove = remove;
    }

    public PROMessageId getMessageId() {
        return messageId;
    }

    public int getErrorCode() {
        return error_code;
    }

    public boolean shouldRemove() {
        return remove;
    }
}
