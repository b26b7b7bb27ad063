/*
 * Callback for message handling. MessageDispatcher calls dispatchMessageToOtherSessions on its
 * worker thread inside the payload's execution context.
 */
package com.ixvovex.pro.messaging;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.messaging.PROMessageData;
import com.ixvovex.pro.armi.messaging.PROMessageId;

public interface IProMessageListener {
    void writeToDatabaseAndJMS(PROTicket ticket, PROMessageData data);

    void dispatchMessageToOtherSessions(PROTicket ticket, PROMessageData data);

    /**
     * Only the receipt method declares TimeOutException and UserException.
     */
    void NotifyMessageReceipt(PROTicket ticket, PROMessageId message, int error_code, boolean remove)
        throws TimeOutException, UserException;
}
