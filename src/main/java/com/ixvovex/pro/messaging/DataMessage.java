/*
 * Immutable IPROMessage that pairs a PROMessageData payload with the ticket and execution context
 * given at construction.
 */
package com.ixvovex.pro.messaging;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.messaging.PROMessageData;
import com.ixvovex.pro.common.context.ExecutionContext;

/**
     * Message containing a PROMessageData object
     */
    class DataMessage implements IPROMessage {
        private final ExecutionContext ec;
        private final PROTicket ticket;
        private final PROMessageData message;

        @Override
        public Type getType() {
            // This always reports Type.Data. The payload is read through getData, which is not
            // part of IPROMessage.
            return Type.Data;
        }

        @Override
        public PROTicket getTicket() {
            return this.ticket;
        }

        @Override
        public ExecutionContext getExecutionContext() {
            return this.ec;
        }

        /**
         * No argument is checked; null values are stored and returned as given.
         */
        public DataMessage(ExecutionContext ec, PROTicket ticket, PROMessageData message) {
            this.ec = ec;
            this.ticket = ticket;
            this.message = message;
        }

        public PROMessageData getData() {
            return this.message;
        }
    }
