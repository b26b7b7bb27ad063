package com.ixvovex.pro.armi.messaging;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.pro.armi.authentication.PROTicket;

/** Server side of IMessageListenerService; also usable in-process as the listener itself. */
public abstract class MessageListenerServiceSkeleton extends Skeleton implements IMessageListenerService {
	/**
	 * Declared abstract again; concrete subclasses implement both methods, and this class adds no
	 * behaviour.
	 */
	@Override
	public abstract void SendAsyncMessage(PROTicket ticket, PROMessageData message);

	@Override
	public abstract void NotifyMessageReceipt(PROTicket ticket, PROMessageId message, int errorCode, boolean remove);
}
