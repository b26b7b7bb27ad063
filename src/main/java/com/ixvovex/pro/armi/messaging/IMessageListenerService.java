package com.ixvovex.pro.armi.messaging;

import com.ixvovex.armi.IObject;
import com.ixvovex.pro.armi.authentication.PROTicket;

/** Remote listener that receives messages and receipt notices (one-way calls). */
public interface IMessageListenerService extends IObject {
	/**
	 * Returns nothing, so the sender learns of no failure through a return value.
	 */
	void SendAsyncMessage(PROTicket ticket, PROMessageData message);

	void NotifyMessageReceipt(PROTicket ticket, PROMessageId message, int errorCode, boolean remove);
}
