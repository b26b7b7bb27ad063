package com.ixvovex.pro.messaging;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.common.context.ExecutionContext;

/**
	 * Message carrying a ticket and its execution context
	 */
	interface IPROMessage {
	    enum Type {Data, Result}

        Type getType();
        ExecutionContext getExecutionContext();
        PROTicket getTicket();
	}
