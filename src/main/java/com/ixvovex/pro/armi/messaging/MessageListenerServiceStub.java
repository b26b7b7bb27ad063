/*
 * Turns each IMessageListenerService call into a one-way invocation on the wrapped RemoteObject,
 * passing the method name and then the arguments in their declared order.
 */
package com.ixvovex.pro.armi.messaging;

import com.ixvovex.armi.RemoteObject;
import com.ixvovex.armi.Stub;
import com.ixvovex.pro.armi.authentication.PROTicket;

/** Client-side proxy of a remote IMessageListenerService. */
public class MessageListenerServiceStub extends Stub implements IMessageListenerService {
	public MessageListenerServiceStub(RemoteObject remoteObject) {
		super(remoteObject);
	}

	@Override
	public void SendAsyncMessage(PROTicket ticket, PROMessageData message) {
		// The method name travels as a string literal, so renaming the interface method does not
		// change what is sent here.
		invokeOneWay("SendAsyncMessage", ticket, message);
	}

	@Override
	public void NotifyMessageReceipt(PROTicket ticket, PROMessageId message, int errorCode, boolean remove) {
		invokeOneWay("NotifyMessageReceipt", ticket, message, errorCode, remove);
	}
}
