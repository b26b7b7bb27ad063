/*
 * Sends tokens to the domain negotiation service and checks which refusal comes back before any
 * Kerberos exchange: an absent token, empty service-account settings, and tokens that are not
 * Kerberos. The settings are changed through the configuration service, and the ones read at the
 * start are written back at the end.
 */
package com.ixvovex.pro.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.ServerTestBase;
import com.ixvovex.pro.armi.authentication.DomainNegotationData;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.configuration.AdSettings;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The checks of a domain (SPNEGO) negotiation that come before the Kerberos exchange; the exchange
 * itself needs a real domain.
 */
class DomainSignOnTest extends ServerTestBase {

	/**
	 * Wraps the token in negotiation data and calls NegotiateDomainTicket with DNS and no ticket.
	 * It compares error codes, giving the server's message as the failure text.
	 */
	private static void assertRefused(Message message, ArmiClient client, byte[] token) {
		DomainNegotationData data = new DomainNegotationData();
		data.data = token;
		UserException refusal = assertThrows(UserException.class,
				() -> client.call("PRODomainAuthenticationService", "NegotiateDomainTicket", DNS, data));
		assertEquals(message.getCode(), refusal.getErrorCode(), refusal.getMessage());
	}

	private static void saveServiceAccount(ArmiClient client, PROTicket admin, String domain, String user, String password) throws Exception {
		AdSettings settings = new AdSettings();
		settings.domain = domain;
		settings.username = user;
		settings.password = password;
		client.call("PROConfigurationService", "SaveAdSettings", admin, settings);
	}

	@Test
	void negotiationRefusesMissingTokensSettingsAndNonKerberosTokens() throws Exception {
		try (ArmiClient client = connect()) {
			byte[] notKerberos = "not a token".getBytes(StandardCharsets.US_ASCII);
			// A null token is refused before the settings matter, which is why this check runs
			// before any administrator log-on.
			assertRefused(Message.PROMSG_PROAI_ADEMPTYDATA, client, null);
			PROTicket admin = logOnAsAdmin(client);
			AdSettings before = (AdSettings) client.call("PROConfigurationService", "GetAdSettings", admin);
			try {
				saveServiceAccount(client, admin, "", "", "");
				assertRefused(Message.PROMSG_PROAI_ADINVALIDCONFIG, client, notKerberos);
				saveServiceAccount(client, admin, "CORP.TEST", "svc", "secret");
				assertRefused(Message.PROMSG_PROAI_ADKERBEROSERROR, client, notKerberos);
				// A second token that is not Kerberos gets the same Kerberos error.
				assertRefused(Message.PROMSG_PROAI_ADKERBEROSERROR, client, "NTLMSSP\0\1\0\0\0".getBytes(StandardCharsets.US_ASCII));
			} finally {
				// Writes back the settings read before the test, even when a check fails, so later
				// tests see the server's own service account.
				saveServiceAccount(client, admin, before.domain, before.username, before.password);
			}
		}
	}
}
