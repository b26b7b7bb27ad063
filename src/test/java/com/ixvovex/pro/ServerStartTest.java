/*
 * Smoke test that the started server answers remote calls over TCP: the environment list, asked
 * without a ticket, includes ROOT, and the seeded administrator can log on.
 */
package com.ixvovex.pro;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.armi.authentication.PROEnvInfo;

import java.util.List;

import org.junit.jupiter.api.Test;

class ServerStartTest extends ServerTestBase {

	@Test
	@SuppressWarnings("unchecked")
	void aRegisteredServiceAnswersOverTcp() throws Exception {
		try (ArmiClient client = connect()) {
			List<PROEnvInfo> environments = (List<PROEnvInfo>) client.call("PROAuthenticationService", "GetEnvironmentList", DNS);
			assertTrue(environments.stream().anyMatch(environment -> "ROOT".equals(environment.name)));
			// A ticket hash shows that the logon produced a ticket.
			assertNotNull(logOnAsAdmin(client).ticketHash);
		}
	}
}
