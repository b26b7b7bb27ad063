/*
 * Serializable, immutable holder of the three ids that name one message sent from a queue over a
 * connection; the constructor alone sets them.
 */
package com.ixvovex.pro.messaging;

import java.io.Serializable;

public class PROServerSendMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String connectionId;
    private String messageId;
    private String queueId;

    public PROServerSendMessage(String connectionId, String messageId, String queueId) {
        this.connectionId = connectionId;
        this.messageId = messageId;
        this.queueId = queueId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getQueueId() {
        return queueId;
    }
}
