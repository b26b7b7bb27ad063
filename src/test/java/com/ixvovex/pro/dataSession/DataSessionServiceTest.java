/*
 * Checks the data session services end to end: a data session started for a published app is
 * listed to the admin with its owner, environment, app and version. Its details give a host and
 * port whose root answers with the session's WebUI text. Only the admin may terminate it, after
 * which the address is awaited until it closes.
 */
package com.ixvovex.pro.dataSession;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.AppTestBase;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.datasession.DataSession;
import com.ixvovex.pro.armi.launcher.DataSessionDetails;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataSessionServiceTest extends AppTestBase {

	@Test
	@SuppressWarnings("unchecked")
	void listsAndTerminatesDataSessions() throws Exception {
		String sessionId = startDataSession(publish("DataApp", ""), "data-seat");
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			// The list holds every data session, so the one started here is picked by the process
			// id that startDataSession returned.
			DataSession session = ((List<DataSession>) client.call("PRODataSessionService", "GetAllDataSessions", admin)).stream()
					.filter(s -> sessionId.equals(s.processId)).findAny().orElseThrow();
			assertEquals(List.of("admin", "ROOT", "DataApp", "1.0"), List.of(session.username, session.environment, session.projectName, session.projectVersion));
			DataSessionDetails details = (DataSessionDetails) client.call("PROAppLauncherService", "GetDataSessionDetails", admin, session.id);
			URI uri = URI.create("http://" + details.host + ":" + details.port + "/");
			assertEquals("IxvovexPROSession " + sessionId + " WebUI", new String(uri.toURL().openStream().readAllBytes()).trim());

			PROTicket user = logOnAsNewUser(client, "datauser");
			assertRefused(Message.PROMSG_ACTION_NO_ACCESS, () -> client.call("PRODataSessionService", "TerminateSession", user, session.id));
			// The admin's TerminateSession answers 0, and awaitClosed is then given the WebUI
			// address built from the details.
			assertEquals(0, client.call("PRODataSessionService", "TerminateSession", admin, session.id));
			awaitClosed(uri);
		}
	}
}
