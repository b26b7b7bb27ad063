/*
 * Sets up one environment linked by metadata to TestIdentityProvider and checks both sides of SAML
 * sign-on. One side is the AuthnRequest and metadata this server emits; the other is how it
 * handles Base64 responses built by the test. A BeforeAll method creates the environment, its
 * group and the link once, so every test relies on that state. The group's entity id is kept for
 * comparison with ticket groups. Requests are read back by undoing the HTTP-Redirect encoding, and
 * refusals are matched by error code.
 */
package com.ixvovex.pro.authentication.saml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.ServerTestBase;
import com.ixvovex.pro.armi.authentication.PROEntInfo;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;

/**
 * This server as the SAML service provider of an environment whose identity provider is the test.
 */
class SamlSignOnTest extends ServerTestBase {

	private static final String ENV = "SAMLENV";
	/**
	 * The assertion consumer URL expected when the caller names none.
	 */
	private static final String ASSERTION_PAGE = "http://localhost:8080/sso/saml/assertion.html";
	private static final TestIdentityProvider IDP = new TestIdentityProvider();
	/**
	 * Entity id of the group created for the environment, filled in by the BeforeAll method.
	 */
	private static int engineers;

	@BeforeAll
	static void environmentWithIdentityProvider() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			client.call("PROAuthenticationService", "AddEnvironment", admin, ENV, "SAML users", null);
			engineers = ((PROEntInfo) client.call("PROAuthenticationService", "AddGroup", admin, ENV, "engineers", "")).entity;
			// Registers the identity provider by the file URL of metadata written into dataDir.
			client.call("PROAuthenticationService", "AssociateEnvironmentWithSaml", admin, ENV,
					IDP.writeMetadata(dataDir.resolve("idp-metadata.xml")));
		}
	}

	/**
	 * Undoes the redirect encoding. Everything after the first '=' is URL-decoded, Base64-decoded
	 * and raw-inflated (an Inflater with nowrap, so no zlib header), then parsed as an
	 * AuthnRequest. Any further query parameter would end up in the Base64 text.
	 */
	private static AuthnRequest request(String redirectUrl) throws Exception {
		assertTrue(redirectUrl.startsWith(TestIdentityProvider.SSO_URL + "?SAMLRequest="), redirectUrl);
		byte[] deflated = Base64.getDecoder().decode(URLDecoder.decode(redirectUrl.substring(redirectUrl.indexOf('=') + 1), StandardCharsets.UTF_8));
		return (AuthnRequest) XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
				new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true)));
	}

	private static void assertRefused(Message message, ArmiClient client, String response) {
		UserException refusal = assertThrows(UserException.class,
				() -> client.call("PROSamlAuthenticationService", "HandleResponse", DNS, ENV, response));
		assertEquals(message.getCode(), refusal.getErrorCode(), refusal.getMessage());
	}

	@Test
	void requestsAndMetadataNameThisServiceProvider() throws Exception {
		try (ArmiClient client = connect()) {
			AuthnRequest request = request((String) client.call("PROSamlAuthenticationService", "GenerateRequest", DNS, ENV));
			assertEquals(DNS, request.getIssuer().getValue());
			assertEquals(TestIdentityProvider.SSO_URL, request.getDestination());
			assertEquals(ASSERTION_PAGE, request.getAssertionConsumerServiceURL());
			String elsewhere = "https://web.test/saml/assertion";
			// GenerateRequestWithUri replaces only the assertion consumer URL.
			assertEquals(elsewhere, request((String) client.call("RestServerHelperService", "GenerateRequestWithUri", DNS, ENV, elsewhere))
					.getAssertionConsumerServiceURL());

			String metadata = (String) client.call("PROSamlAuthenticationService", "SpMetadata", DNS);
			EntityDescriptor sp = (EntityDescriptor) XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
					new ByteArrayInputStream(metadata.getBytes(StandardCharsets.UTF_8)));
			assertEquals(DNS, sp.getEntityID());
			assertEquals(ASSERTION_PAGE, sp.getSPSSODescriptor(SAMLConstants.SAML20P_NS).getAssertionConsumerServices().get(0).getLocation());

			// ROOT has no identity provider, so no request can be made for it.
			UserException refusal = assertThrows(UserException.class, () -> client.call("PROSamlAuthenticationService", "GenerateRequest", DNS, "ROOT"));
			assertEquals(Message.PROMSG_PROAI_NON_SAML_ENVIRONMENT.getCode(), refusal.getErrorCode());
		}
	}

	@Test
	void aSignedResponseLogsTheUserOnAndCreatesItOnce() throws Exception {
		try (ArmiClient client = connect()) {
			String response = TestIdentityProvider.response(IDP.credential, DNS, "jane.doe@corp", "Engineers");
			PROTicket ticket = (PROTicket) client.call("PROSamlAuthenticationService", "HandleResponse", DNS, ENV, response);
			// The name attribute becomes the username with '@' turned into '_'. The group
			// attribute matches the group created as engineers despite its capital letter.
			assertEquals("jane.doe_corp", ticket.user.username);
			assertEquals(ENV, ticket.user.environment);
			assertArrayEquals(new int[] {engineers}, ticket.groups);
			// Handling the same response again returns the same user entity, so the first call
			// created the user and the second found it.
			PROTicket again = (PROTicket) client.call("PROSamlAuthenticationService", "HandleResponse", DNS, ENV, response);
			assertEquals(ticket.user.entity, again.user.entity);
		}
	}

	@Test
	void responsesSignedByAnotherKeyForAnotherAudienceWithoutAUserOrInNoGroupAreRefused() throws Exception {
		try (ArmiClient client = connect()) {
			// A key other than the one in the metadata and an audience other than DNS both fail
			// the same general check. A missing name value and a group that matches nothing each
			// get their own code.
			assertRefused(Message.PROMSG_COULD_NOT_AUTHENTICATE_SAML_USER, client,
					TestIdentityProvider.response(TestIdentityProvider.newCredential(), DNS, "mallory", "engineers"));
			assertRefused(Message.PROMSG_COULD_NOT_AUTHENTICATE_SAML_USER, client,
					TestIdentityProvider.response(IDP.credential, "other.test", "jane", "engineers"));
			assertRefused(Message.PROMSG_PROAI_NO_SAML_ATTRIBUTE, client,
					TestIdentityProvider.response(IDP.credential, DNS, null, "engineers"));
			assertRefused(Message.PROMSG_PROAI_NOGROUPMEMBERSHIP, client,
					TestIdentityProvider.response(IDP.credential, DNS, "outsider", "visitors"));
		}
	}
}
