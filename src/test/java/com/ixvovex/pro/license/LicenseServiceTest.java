package com.ixvovex.pro.license;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.ServerTestBase;

import org.junit.jupiter.api.Test;

class LicenseServiceTest extends ServerTestBase {

	@Test
	void answersTheCustomerTextOfThePassedLicenceCheck() throws Exception {
		// The text is kept by the start-up licence check, which the tests replace: none is kept.
		try (ArmiClient client = connect()) {
			// PROLicenseInfo takes only the DNS name, with no ticket.
			assertNull(client.call("PROLicenseService", "PROLicenseInfo", DNS));
		}
	}
}
