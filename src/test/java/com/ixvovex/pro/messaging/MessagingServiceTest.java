/*
 * Exercises the messaging service over ARMI with several clients, each creating a connection with
 * its own Listener that the server calls back with delivered messages and with receipts for the
 * messages it sent. Messages are sent through the PROMessagingListener service naming the sender's
 * connection, the target queue and an id. A listener gets a queue's messages only while that queue
 * is added to its connection. The tests cover read marks, removal from a queue, routing among
 * several connections, closed clients, queue rights and closed queues, and the same flow through
 * the versioned API services.
 */
package com.ixvovex.pro.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.ServerTestBase;
import com.ixvovex.pro.armi.api.Api;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.messaging.MessageListenerServiceSkeleton;
import com.ixvovex.pro.armi.messaging.PROConnectionInfo;
import com.ixvovex.pro.armi.messaging.PROMessageData;
import com.ixvovex.pro.armi.messaging.PROMessageId;
import com.ixvovex.pro.armi.messaging.PROMessageInfo;
import com.ixvovex.pro.armi.messaging.QueueInfo;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MessagingServiceTest extends ServerTestBase {

	private static final String MESSAGING = "PROMessagingService";

	/** The caller's own listener: what the server delivers to it, and its receipts as "id code remove". */
	static class Listener extends MessageListenerServiceSkeleton {
		final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		final BlockingQueue<String> receipts = new LinkedBlockingQueue<>();

		public void SendAsyncMessage(PROTicket ticket, PROMessageData message) {
			// The body bytes are decoded in the platform charset, so a delivered message reads as
			// "job-1 body".
			messages.add(message.messageId.msgId + " " + new String(message.messageBody));
		}

		public void NotifyMessageReceipt(PROTicket ticket, PROMessageId message, int errorCode, boolean remove) {
			receipts.add(message.msgId + " " + errorCode + " " + remove);
		}
	}

	/**
	 * Creates a connection whose callbacks go to the listener and, if a queue id is given, adds
	 * that queue to it; with a null queue the connection only sends and gets receipts.
	 */
	private static String connect(ArmiClient client, PROTicket ticket, Listener listener, String queueId) throws Exception {
		String id = ((PROConnectionInfo) client.call(MESSAGING, "CreateConnection", ticket, listener)).id;
		if (queueId != null) {
			client.call(MESSAGING, "AddQueueToConnection", ticket, queueId, id);
		}
		return id;
	}

	private static String queue(ArmiClient client, PROTicket ticket) throws Exception {
		// An empty authorization list is passed; the creator can still use the queue, while
		// another user is refused until rights are granted.
		return ((QueueInfo) client.call(MESSAGING, "CreateQueue", ticket, List.of())).queueID;
	}

	private static void send(ArmiClient client, PROTicket ticket, String connectionId, String queueId, String id) throws Exception {
		PROMessageData message = new PROMessageData();
		message.messageId.connectionId = connectionId;
		message.messageId.queueId = queueId;
		message.messageId.msgId = id;
		message.messageBody = "body".getBytes();
		// The send goes to the listener service, not the messaging service, and the outcome comes
		// back as a receipt on the sender's connection.
		client.call("PROMessagingListener", "SendAsyncMessage", ticket, message);
	}

	private static String next(BlockingQueue<String> received) throws InterruptedException {
		// Waits up to 10 seconds and returns null on timeout, which makes the following
		// assertEquals fail.
		return received.poll(10, TimeUnit.SECONDS);
	}

	@SuppressWarnings("unchecked")
	private static List<String> unread(ArmiClient client, PROTicket ticket, String queueId) throws Exception {
		return ((List<PROMessageInfo>) client.call(MESSAGING, "RetrieveUnreadMessageList", ticket, queueId)).stream().map(m -> m.messageId.msgId).toList();
	}


	@Test
	void aMessageSentToAQueueReachesTheListenerOfItsConnection() throws Exception {
		try (ArmiClient sender = connect(); ArmiClient receiver = connect()) {
			PROTicket admin = logOnAsAdmin(sender);
			String queue = queue(sender, admin);
			Listener theirs = new Listener(), mine = new Listener();
			String theirConnection = connect(receiver, admin, theirs, queue);
			String myConnection = connect(sender, admin, mine, null);

			// The receipt "job-1 0 true" carries error code 0 and the remove flag set.
			send(sender, admin, myConnection, queue, "job-1");
			assertEquals("job-1 body", next(theirs.messages));
			assertEquals("job-1 0 true", next(mine.receipts));
			// Delivery alone does not mark the message read; MarkAsRead and MarkAsUnread by id
			// move it out of and back into the unread list.
			assertEquals(List.of("job-1"), unread(sender, admin, queue));
			sender.call(MESSAGING, "MarkAsRead", admin, new String[] {"job-1"});
			assertEquals(List.of(), unread(sender, admin, queue));
			sender.call(MESSAGING, "MarkAsUnread", admin, new String[] {"job-1"});
			assertEquals(List.of("job-1"), unread(sender, admin, queue));

			// With the queue removed from the receiver's connection, a new message still gets a
			// success receipt but reaches no listener.
			receiver.call(MESSAGING, "RemoveQueueFromConnection", admin, queue, theirConnection);
			send(sender, admin, myConnection, queue, "job-2");
			assertEquals("job-2 0 true", next(mine.receipts));
			assertNull(theirs.messages.poll());

			sender.call(MESSAGING, "TerminateConnection", admin, myConnection);
			// A second terminate of the same connection is refused as not found.
			assertRefused(Message.PROMSG_PROM_CONNNFOUND, () -> sender.call(MESSAGING, "TerminateConnection", admin, myConnection));
			sender.call(MESSAGING, "TerminateQueue", admin, queue);
			// After TerminateQueue the queue info still answers, with status 1.
			assertEquals(1, ((QueueInfo) sender.call(MESSAGING, "GetQueueInfo", admin, queue)).queueStatus);
		}
	}

	@Test
	void theApiMessagingServicesDeliverToTheApiListener() throws Exception {
		try (ArmiClient client = connect()) {
			// The API login returns the ticket as a string for the API services, while the queue
			// is made through the PRO service with a separate PRO ticket.
			String ticket = (String) client.call("API-AuthenticationService-1.0", "Login", DNS, "ROOT", "admin", "admin");
			String queue = queue(client, logOnAsAdmin(client));
			BlockingQueue<String> received = new LinkedBlockingQueue<>();
			Api.MessageListenerServiceSkeleton listener = new Api.MessageListenerServiceSkeleton() {
				public void SendAsyncMessage(String apiTicket, Api.MessageData message) {
					received.add(message.messageId.msgId + " " + new String(message.messageBody));
				}
			};
			String api = "API-MessagingService-1.0";
			String connection = ((Api.ConnectionInfo) client.call(api, "CreateConnection", ticket, listener)).id;
			client.call(api, "AddQueueToConnection", ticket, queue, connection);

			Api.MessageData message = new Api.MessageData();
			message.messageId = new Api.MessageId();
			message.messageId.connectionId = connection;
			message.messageId.queueId = queue;
			message.messageId.msgId = "api-1";
			message.messageBody = "body".getBytes();
			// Sent through the versioned API listener service, the message reaches the API
			// listener with the same id and body.
			client.call("API-MessagingListener-1.0", "SendAsyncMessage", ticket, message);
			assertEquals("api-1 body", next(received));

			client.call(api, "RemoveQueueFromConnection", ticket, queue, connection);
			client.call(api, "TerminateConnection", ticket, connection);
		}
	}

	@Test
	void messagesGoToTheConnectionsOfTheQueueOnlyAndGoneListenersAreDropped() throws Exception {
		try (ArmiClient sender = connect(); ArmiClient first = connect(); ArmiClient second = connect()) {
			PROTicket admin = logOnAsAdmin(sender);
			String queue = queue(sender, admin);
			Listener mine = new Listener(), firsts = new Listener(), seconds = new Listener();
			String myConnection = connect(sender, admin, mine, null);
			String firstConnection = connect(first, admin, firsts, queue);
			String secondConnection = connect(second, admin, seconds, null);

			send(sender, admin, myConnection, queue, "route-1");
			assertEquals("route-1 0 true", next(mine.receipts));
			assertEquals("route-1 body", next(firsts.messages));
			// The second connection has no queue yet, so nothing is delivered to it.
			assertNull(seconds.messages.poll());
			// joining the queue relays its unread messages
			second.call(MESSAGING, "AddQueueToConnection", admin, queue, secondConnection);
			assertEquals("route-1 body", next(seconds.messages));


			// Closing the first client makes its listener unreachable, yet the next send still
			// succeeds and reaches the second listener.
			first.close();
			send(sender, admin, myConnection, queue, "route-2");
			assertEquals("route-2 0 true", next(mine.receipts));
			assertEquals("route-2 body", next(seconds.messages));
			// the gone listener is not called again, not even to relay the unread messages
			assertEquals(0, sender.call(MESSAGING, "AddQueueToConnection", admin, queue, firstConnection));
		}
	}

	@Test
	void queueRightsAreEnforcedAndAClosedQueueRefusesMessages() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			PROTicket bobs = logOnAsNewUser(client, "messagingbob");
			String queue = queue(client, admin);
			Listener listener = new Listener();
			// Bob's connection is his own, but the queue is the admin's, so adding it and reading
			// its info are refused.
			String connection = connect(client, bobs, listener, null);

			assertRefused(Message.PROMSG_PROM_QUEUEAUTH_R, () -> client.call(MESSAGING, "AddQueueToConnection", bobs, queue, connection));
			assertRefused(Message.PROMSG_PROM_QUEUEAUTH_R, () -> client.call(MESSAGING, "GetQueueInfo", bobs, queue));
			send(client, bobs, connection, queue, "rights-1");
			// A send without the write right is not thrown but reported in the receipt, with the
			// write-refusal code and the remove flag set.
			assertEquals("rights-1 " + Message.PROMSG_PROM_QUEUEAUTH_W.getCode() + " true", next(listener.receipts));

			PROEntityAuthorization readWrite = new PROEntityAuthorization();
			readWrite.entity = bobs.user.entity;
			// With this authorization for bob's entity he can add the queue and send to it, and
			// his message reaches his own listener as well as giving a receipt.
			readWrite.authorization = 6;
			client.call(MESSAGING, "UpdateQueueAuthorization", admin, queue, List.of(readWrite));
			client.call(MESSAGING, "AddQueueToConnection", bobs, queue, connection);
			send(client, bobs, connection, queue, "rights-2");
			assertEquals("rights-2 body", next(listener.messages));
			assertEquals("rights-2 0 true", next(listener.receipts));

			// Bob closes the queue with the granted rights, and a later send gets a receipt with
			// the closed-queue code.
			client.call(MESSAGING, "TerminateQueue", bobs, queue);
			send(client, bobs, connection, queue, "rights-3");
			assertEquals("rights-3 " + Message.PROMSG_PROM_MSGCLOSEDQUEUE.getCode() + " true", next(listener.receipts));
		}
	}
}
