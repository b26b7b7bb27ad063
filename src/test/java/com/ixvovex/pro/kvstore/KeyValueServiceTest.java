/*
 * Calls the key-value service over ARMI as the admin and as a new user, reading values back as one
 * "value mimeType serialNo" string and key lists as sorted lists. Refusals are checked by the
 * UserException error code, such as 404 for a missing value, 409 for a reused serial and 400 for
 * an empty key.
 */
package com.ixvovex.pro.kvstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.ServerTestBase;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.keyvalue.KeyEntryList;
import com.ixvovex.pro.armi.keyvalue.ValueData;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class KeyValueServiceTest extends ServerTestBase {

	private static final String KV = "keyvalue/PROKeyValueService";

	/**
	 * Joins the value bytes, decoded in the platform charset, with the mime type and serial
	 * number, as in "wide text/plain 1".
	 */
	private static String get(ArmiClient client, PROTicket ticket, int app, String key) throws Exception {
		ValueData value = (ValueData) client.call(KV, "get", ticket, app, key);
		return new String(value.value) + " " + value.mimeType + " " + value.serialNo;
	}

	private static List<String> find(ArmiClient client, PROTicket ticket, int app, String key, boolean recursive) throws Exception {
		// Keys are sorted so the assertions do not depend on the order the service returns them
		// in.
		return ((KeyEntryList) client.call(KV, "find", ticket, app, key, recursive)).dataEntries.stream().map(k -> k.key).sorted().toList();
	}

	private static void refused(int code, Executable call) {
		assertEquals(code, assertThrows(UserException.class, call).getErrorCode());
	}

	@Test
	void perAppValuesArePutFoundReadRefreshedAndRemoved() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			client.call(KV, "put", admin, 7, "layout/main", "wide".getBytes(), 1, "text/plain");
			assertEquals("wide text/plain 1", get(client, admin, 7, "layout/main"));
			assertEquals(List.of("layout/main"), find(client, admin, 7, "layout", false));

			// refresh answers a new ticket whose sequence number is one above the old one; the old
			// admin ticket is still used for the remove below.
			PROTicket refreshed = (PROTicket) client.call(KV, "refresh", admin);
			assertEquals(admin.sequenceNumber + 1, refreshed.sequenceNumber);
			assertEquals("wide text/plain 1", get(client, refreshed, 7, "layout/main"));

			client.call(KV, "remove", admin, 7, "layout/main");
			refused(404, () -> get(client, admin, 7, "layout/main"));
		}
	}

	@Test
	void valuesAreVersionedCaseInsensitiveAndKeptPerAppAndUser() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			client.call(KV, "put", admin, 8, "Prefs/Colour", "red".getBytes(), 3, "");
			// The value is read back under a lower-case key, and the empty mime type comes back as
			// application/octet-stream.
			assertEquals("red application/octet-stream 3", get(client, admin, 8, "prefs/colour"));
			// A put with the stored serial 3 is refused with 409, while a put with 4 under an
			// upper-case key replaces the value.
			refused(409, () -> client.call(KV, "put", admin, 8, "prefs/colour", "blue".getBytes(), 3, ""));
			client.call(KV, "put", admin, 8, "PREFS/COLOUR", "blue".getBytes(), 4, "text/plain");
			assertEquals("blue text/plain 4", get(client, admin, 8, "Prefs/Colour"));

			client.call(KV, "put", admin, 8, "prefs/colour/dark", "black".getBytes(), 1, "");
			client.call(KV, "put", admin, 8, "prefs/colour/dark/night", "navy".getBytes(), 1, "");
			client.call(KV, "put", admin, 8, "prefs/colourful", "yes".getBytes(), 1, "");
			// Without recursion find lists only direct children, so the night key is left out;
			// prefs/colourful shares the text prefix but is not returned at all.
			assertEquals(List.of("prefs/colour/dark"), find(client, admin, 8, "prefs/colour", false));
			assertEquals(List.of("prefs/colour/dark", "prefs/colour/dark/night"), find(client, admin, 8, "prefs/colour", true));
			refused(400, () -> find(client, admin, 8, "", true));

			// Values are kept per app, so app 9 has no such key.
			refused(404, () -> get(client, admin, 9, "prefs/colour"));
			PROUser bob = new PROUser();
			bob.environment = "ROOT";
			bob.username = "keyvaluebob";
			client.call("PROAuthenticationService", "AddUser", admin, bob, "Bob", "", "secret-12");
			PROTicket bobs = (PROTicket) client.call("PROAuthenticationService", "Login", DNS, "ROOT", "keyvaluebob", "secret-12");
			// Bob sees none of the admin's values, and his own put under the same app and key
			// leaves the admin's value unchanged.
			refused(404, () -> get(client, bobs, 8, "prefs/colour"));
			client.call(KV, "put", bobs, 8, "prefs/colour", "green".getBytes(), 1, "");
			assertEquals("blue text/plain 4", get(client, admin, 8, "prefs/colour"));
		}
	}
}
