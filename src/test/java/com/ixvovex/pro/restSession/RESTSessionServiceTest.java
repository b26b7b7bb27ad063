/*
 * Exercises the REST session service over a client connection, covering launching, reading and
 * ending sessions and checking the ticket and task-right queries. Launches and info requests
 * answer asynchronously through a recording callback that fills a shared queue, which the test and
 * running() drain in the order the calls were made. Each launch must therefore be followed by
 * running() before the next answer is read, or the answers pair up with the wrong call.
 */
package com.ixvovex.pro.restSession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.AppTestBase;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.restsession.IRESTSessionCallback;
import com.ixvovex.pro.armi.restsession.RESTSessionInfo;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;

import java.net.URI;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RESTSessionServiceTest extends AppTestBase {

	private static final String SERVICE = "PRORESTSessionService";
	/**
	 * Filled by the recorder callback and drained by poll; element 0 of each entry is read as
	 * message text and element 1 as the RESTSessionInfo.
	 */
	private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

	@Test
	void launchesReadsAndTerminatesRestSessions() throws Exception {
		PROProject app = publish("RestApp", "");
		IRESTSessionCallback callback = recorder(IRESTSessionCallback.class, calls);
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			client.call(SERVICE, "LaunchRESTSession", admin, app, "REST", List.of(), "rest-1", callback);
			URI first = running("rest-1");
			// The V2 launch takes two more arguments than the first form: an end address and the
			// number 60.
			client.call(SERVICE, "LaunchRESTSessionV2", admin, app, "REST", List.of(), "rest-2", "http://127.0.0.1:1/end", 60, callback);
			URI second = running("rest-2");
			// Reading the info is not implemented: it always answers ERROR.
			client.call(SERVICE, "GetRESTSessionInfo", admin, "rest-1", callback);
			// A poll that times out yields null, so indexing it throws and fails the test rather
			// than hanging.
			assertEquals(RESTSessionState.ERROR.getId(), ((RESTSessionInfo) calls.poll(10, TimeUnit.SECONDS)[1]).state);
			// Each termination of a session launched above answers 1.
			assertEquals(1, client.call(SERVICE, "TerminateRESTSession", admin, "rest-1"));
			assertEquals(1, client.call(SERVICE, "TerminateRESTSession", admin, "rest-2"));
			awaitClosed(first);
			awaitClosed(second);

			// The licence profile must be a worker profile of the account.
			client.call(SERVICE, "LaunchRESTSession", admin, app, "NoSuchProfile", List.of(), "rest-3", callback);
			// A launch refused for a bad profile still answers through the callback, with the
			// reason in element 0.
			Object[] refused = calls.poll(10, TimeUnit.SECONDS);
			assertTrue(((String) refused[0]).contains("Could not find license-profile"), (String) refused[0]);
			assertEquals(RESTSessionState.ERROR.getId(), ((RESTSessionInfo) refused[1]).state);

			// A ticket that fails its check is refused through the callback too.
			PROTicket altered = logOnAsAdmin(client);
			// Changing the hash after log-on makes the ticket check fail for every following call
			// with this ticket.
			altered.ticketHash = "altered";
			client.call(SERVICE, "LaunchRESTSession", altered, app, "REST", List.of(), "rest-4", callback);
			client.call(SERVICE, "LaunchRESTSessionV2", altered, app, "REST", List.of(), "rest-5", "", 60, callback);
			client.call(SERVICE, "GetRESTSessionInfo", altered, "rest-6", callback);
			// Three refused calls give exactly three ERROR answers; their order is not checked.
			for (int i = 0; i < 3; i++) {
				Object[] call = calls.poll(10, TimeUnit.SECONDS);
				assertEquals(RESTSessionState.ERROR.getId(), ((RESTSessionInfo) call[1]).state, (String) call[0]);
			}
			// An empty queue after one second shows that no refused call answered twice.
			assertEquals(null, calls.poll(1, TimeUnit.SECONDS));
		}
	}

	@Test
	void ticketsByTokenAndTaskRightsFollowTheirRules() throws Exception {
		PROProject readOnly = publish("RestReadOnly", "100ffffff04");
		PROProject readExecute = publish("RestReadExecute", "100ffffff05");
		PROProject hidden = publish("RestHidden", "");
		// Built locally and never published, so the server has no such project.
		PROProject missing = new PROProject();
		missing.name = "NoSuchApp";
		missing.version = "1.0";
		try (ArmiClient client = connect()) {
			// The server's token is read from the environment variable REST_SERVER_TOKEN only; unset, or
			// another value, refuses.
			assertRefused(Message.PROMSG_PROT_RESTSESSIONAUTH, () -> client.call(SERVICE, "GetSessionTicketByToken", "127.0.0.1", "not-" + System.getenv("REST_SERVER_TOKEN")));

			PROTicket user = logOnAsNewUser(client, "restuser");
			// Traced in order: the read-only right allows reading but not launching (1 and 0),
			// read-execute allows both, the hidden project is unreadable, and the unknown project
			// gives -1 for both queries.
			assertEquals(List.of(0, 1, 1, 1, 0, -1, -1), List.of(client.call(SERVICE, "CanLaunchTask", user, readOnly),
					client.call(SERVICE, "CanReadTask", user, readOnly), client.call(SERVICE, "CanLaunchTask", user, readExecute),
					client.call(SERVICE, "CanReadTask", user, readExecute), client.call(SERVICE, "CanReadTask", user, hidden),
					client.call(SERVICE, "CanLaunchTask", user, missing), client.call(SERVICE, "CanReadTask", user, missing)));
		}
	}

	/** The address of the running session that the callback reported; it answers as the session program. */
	private URI running(String sessionId) throws Exception {
		// Allows up to 60 seconds because the session program has to start before its running
		// state is reported.
		Object[] call = calls.poll(60, TimeUnit.SECONDS);
		RESTSessionInfo info = (RESTSessionInfo) call[1];
		assertEquals(List.of(RESTSessionState.RUNNING.getId(), sessionId), List.of(info.state, info.sessionID), (String) call[0]);
		URI uri = URI.create("http://" + info.address + ":" + info.port + "/");
		// The session must answer its root address with its id and "rest", proving the reported
		// address and port reach the launched program.
		assertEquals("IxvovexPROSession " + sessionId + " rest", new String(uri.toURL().openStream().readAllBytes()).trim());
		return uri;
	}
}
