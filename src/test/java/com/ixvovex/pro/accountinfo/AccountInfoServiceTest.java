/*
 * Logs on as the root administrator and checks that the account info reported for that ticket is
 * exactly these seven key-value pairs.
 */
package com.ixvovex.pro.accountinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.ServerTestBase;
import com.ixvovex.pro.armi.server.KeyValuePair;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AccountInfoServiceTest extends ServerTestBase {

	@Test
	@SuppressWarnings("unchecked")
	void reportsTheAccountOfTheTicket() throws Exception {
		try (ArmiClient client = connect()) {
			List<KeyValuePair> info = (List<KeyValuePair>) client.call("PROAccountInfoService", "RetrieveAccountInfo", logOnAsAdmin(client));
			// Map equality fails on any missing, extra or differing key, and Collectors.toMap
			// throws if the server repeats a key.
			assertEquals(Map.of("REGION", "", "DNS_NAME", DNS, "CONCURRENT_SOLVES", "10", "CONCURRENT_USERS", "10",
					"CUSTOMIZATION_PROFILE", "default", "SOLVER_LICENSES", "", "TASK_LICENSES", ""),
					info.stream().collect(Collectors.toMap(pair -> pair.key, pair -> pair.value)));
		}
	}
}
