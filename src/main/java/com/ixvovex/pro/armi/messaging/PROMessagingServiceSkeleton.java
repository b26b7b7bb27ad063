/*
 * Declares the messaging operations an implementation must provide. Queues are created and
 * inspected by id, connections are created around a caller-supplied listener, and queues are
 * attached to or detached from connections by their two ids. Every method takes a PROTicket and
 * may throw TimeOutException or UserException. Many of them report an int result rather than an
 * object.
 */
package com.ixvovex.pro.armi.messaging;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;

import java.util.List;

/** Server side of the PRO messaging service. */
public abstract class PROMessagingServiceSkeleton extends Skeleton {
	public abstract QueueInfo CreateQueue(PROTicket ticket, List<PROEntityAuthorization> peaList) throws TimeOutException, UserException;

	public abstract QueueInfo GetQueueInfo(PROTicket ticket, String queueId) throws TimeOutException, UserException;

	public abstract int TerminateQueue(PROTicket ticket, String queueId) throws TimeOutException, UserException;

	public abstract List<PROEntityAuthorization> GetQueueAuthorization(PROTicket ticket, String queueId) throws TimeOutException, UserException;

	public abstract int UpdateQueueAuthorization(PROTicket ticket, String queueId, List<PROEntityAuthorization> auth) throws TimeOutException, UserException;

	/**
	 * The caller passes its own IMessageListenerService. The returned PROConnectionInfo holds an
	 * id and a remote listener.
	 */
	public abstract PROConnectionInfo CreateConnection(PROTicket ticket, IMessageListenerService listener) throws TimeOutException, UserException;

	public abstract int TerminateConnection(PROTicket ticket, String connectionId) throws TimeOutException, UserException;

	/**
	 * The queue id comes before the connection id. Both are Strings, so the compiler does not
	 * catch a swapped pair, here or in RemoveQueueFromConnection.
	 */
	public abstract int AddQueueToConnection(PROTicket ticket, String queueId, String connectionId) throws TimeOutException, UserException;

	public abstract int RemoveQueueFromConnection(PROTicket ticket, String queueId, String connectionId) throws TimeOutException, UserException;

	/**
	 * Takes an array of strings, the same parameter form MarkAsUnread uses.
	 */
	public abstract int MarkAsRead(PROTicket ticket, String[] msgList) throws TimeOutException, UserException;

	public abstract int MarkAsUnread(PROTicket ticket, String[] msgList) throws TimeOutException, UserException;

	public abstract List<PROMessageInfo> RetrieveUnreadMessageList(PROTicket ticket, String queueId) throws TimeOutException, UserException;

	/**
	 * throwIfNonExisting is an int flag, not a boolean.
	 */
	public abstract int ClearMessageDatabase(PROTicket ticket, String[] queueList, int throwIfNonExisting) throws TimeOutException, UserException;
}
