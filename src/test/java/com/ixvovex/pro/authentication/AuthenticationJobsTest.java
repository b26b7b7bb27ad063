/*
 * All four tests share one server and one database, so each works on users, environments and keys
 * with its own names. Each test also undoes its direct SQL changes to the account in finally
 * blocks. A test mostly runs one sequence: create something as the admin, act as the new entity,
 * check the refusals by their message code, then remove it. The helpers at the end build the
 * ticket, user, group and authorization objects that the remote calls take, and run SQL through
 * the server's own read-write data source.
 */
package com.ixvovex.pro.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.ServerTestBase;
import com.ixvovex.pro.api.IAPIConverter;
import com.ixvovex.pro.armi.authentication.AuthorizationResult;
import com.ixvovex.pro.armi.authentication.PROAPIKeyInfo;
import com.ixvovex.pro.armi.authentication.PROEntInfo;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROEnvInfo;
import com.ixvovex.pro.armi.authentication.PROGroup;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.authentication.data.Entity;
import com.ixvovex.pro.data.entities.AccountCapabilities;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * The sign-on and administration jobs of PROAuthenticationService and API-AuthenticationService-1.0,
 * called remotely as a client calls them.
 */
class AuthenticationJobsTest extends ServerTestBase {

	static final String AUTH = "PROAuthenticationService";
	/**
	 * The password that addUser gives every user it creates.
	 */
	static final String PASSWORD = "Passw0rd!";

	@Test
	void logOnRefreshByTokenImpersonateListAndLogOff() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			PROUser user = addUser(client, admin, "ROOT", "logon1");

			PROTicket ticket = logOn(client, "ROOT", "logon1", PASSWORD);
			assertEquals("logon1", ticket.user.username);
			// The API service returns its ticket as a string; the server's converter bean turns it
			// back into a PROTicket so that RefreshTicket can take it.
			String apiTicket = (String) client.call("API-AuthenticationService-1.0", "Login", DNS, "ROOT", "logon1", PASSWORD);
			PROTicket fromApi = bean(IAPIConverter.class).Ticket_fromAPI(apiTicket);
			PROTicket refreshed = (PROTicket) client.call(AUTH, "RefreshTicket", fromApi);
			// One refresh of the ticket from the API logon is expected to give sequence number 2.
			assertEquals(2, refreshed.sequenceNumber);
			assertEquals("logon1", refreshed.user.username);

			// Sets and enables the token directly in the database, so that GetTicketByToken can
			// find the user by it.
			sql("UPDATE ixvovex.authentication_users SET token = ?, token_enabled = true WHERE login = 'logon1'", "token-logon1");
			assertEquals(ticket.user.entity, ((PROTicket) client.call(AUTH, "GetTicketByToken", DNS, "token-logon1")).user.entity);
			assertEquals(ticket.user.entity, ((PROTicket) client.call(AUTH, "Impersonate", admin, user)).user.entity);
			@SuppressWarnings("unchecked")
			List<PROEnvInfo> environments = (List<PROEnvInfo>) client.call(AUTH, "GetEnvironmentList", DNS);
			assertTrue(environments.stream().anyMatch(environment -> "ROOT".equals(environment.name)));
			// The refusals below come after logout and check error codes for a wrong password, an
			// unknown user and an unknown token.
			client.call(AUTH, "Logout", refreshed, "device-1");

			assertRefused(Message.PROMSG_PROAI_USRAUTH, () -> logOn(client, "ROOT", "logon1", "wrong"));
			assertRefused(Message.PROMSG_PROAI_USRNEXIST, () -> logOn(client, "ROOT", "nobody", PASSWORD));
			assertRefused(Message.PROMSG_PROAI_INVALID_TOKEN, () -> client.call(AUTH, "GetTicketByToken", DNS, "no-such-token"));
		}
	}

	@Test
	void administerEnvironmentsGroupsUsersAndPermissions() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			PROEnvInfo env = (PROEnvInfo) client.call(AUTH, "AddEnvironment", admin, "adminEnv", "first", null);
			env.description = "second";
			env.authorization = null;
			assertEquals("second", ((PROEnvInfo) client.call(AUTH, "UpdateEnvironment", admin, env)).description);
			PROGroup staff = group((PROEntInfo) client.call(AUTH, "AddGroup", admin, "adminEnv", "staff", ""));
			PROGroup others = group((PROEntInfo) client.call(AUTH, "AddGroup", admin, "adminEnv", "others", ""));
			PROUser bob = addUser(client, admin, "adminEnv", "bob");
			PROUser eve = addUser(client, admin, "adminEnv", "eve");
			client.call(AUTH, "AssociateUserGroup", admin, bob, staff);
			// The user joins two groups so that leaving others later still leaves staff. Leaving
			// staff is then refused as leaving the last group.
			client.call(AUTH, "AssociateUserGroup", admin, bob, others);
			// staff already holds one member, so a limit of 1 makes adding eve fail below.
			client.call(AUTH, "SetMaxUsersInGroup", admin, staff, 1);
			// a disabled account runs no service, also none without a result
			sql("UPDATE co_tool.account SET disabled = true WHERE name = 'ixvovex'");
			try {
				// While the account is disabled, even this call is refused. The finally block
				// enables it again, because the other tests use the same account.
				assertRefused(Message.PROMSG_PROP_CLIENT_IS_DISABLED, () -> client.call(AUTH, "SetMaxUsersInGroup", admin, staff, 2));
			} finally {
				sql("UPDATE co_tool.account SET disabled = false WHERE name = 'ixvovex'");
			}
			assertRefused(Message.PROMSG_PROAI_TOO_MANY_USERS_IN_GROUP, () -> client.call(AUTH, "AssociateUserGroup", admin, eve, staff));
			assertEquals("Bobby", ((PROEntInfo) client.call(AUTH, "UpdateUserInfo", admin, bob, "Bobby", "")).fullname);
			client.call(AUTH, "UpdatePassword", admin, bob, "N3w-passw0rd");

			// bob has no right on adminEnv until the group staff is granted read and write
			PROTicket bobTicket = logOn(client, "adminEnv", "bob", "N3w-passw0rd");
			assertRefused(Message.PROMSG_PROAI_AUTHENV_R, () -> client.call(AUTH, "GetEntityList", bobTicket, "adminEnv", new String[0], null));
			// 4 | 2 gives 6, which is the value that GetEnvironment reports back below.
			List<PROEntityAuthorization> grant = List.of(authorization(staff.entity, false, 4 | 2));
			@SuppressWarnings("unchecked")
			List<AuthorizationResult> results = (List<AuthorizationResult>) client.call(AUTH, "ApplyAuthorizations", admin,
					new int[] {Entity.forEnvironment(env.id)}, grant);
			// 0 is the result for the single grant in the list.
			assertEquals(0, results.get(0).result);
			PROEnvInfo read = (PROEnvInfo) client.call(AUTH, "GetEnvironment", admin, "adminEnv");
			assertEquals(staff.entity, read.authorization.get(0).entity);
			assertEquals(6, read.authorization.get(0).authorization);
			@SuppressWarnings("unchecked")
			List<PROEntInfo> entities = (List<PROEntInfo>) client.call(AUTH, "GetEntityList", bobTicket, "adminEnv", new String[0], new String[0]);
			// Four, matching the two groups and the two users added to this environment above.
			assertEquals(4, entities.size());
			// With the granted rights, the user can now add a group of their own.
			client.call(AUTH, "AddGroup", bobTicket, "adminEnv", "bobs", "");

			client.call(AUTH, "DisassociateUserGroup", admin, bob, others);
			assertRefused(Message.PROMSG_PROAI_LASTGROUP, () -> client.call(AUTH, "DisassociateUserGroup", admin, bob, staff));
			client.call(AUTH, "RemoveUser", admin, eve);
			client.call(AUTH, "RemoveGroup", admin, others);
			// Once the environment is removed, logging on to it is refused because it no longer
			// exists.
			client.call(AUTH, "RemoveEnvironment", admin, "adminEnv");
			assertRefused(Message.PROMSG_PROAI_ENVNEXIST, () -> logOn(client, "adminEnv", "bob", "N3w-passw0rd"));
		}
	}

	@Test
	void apiKeysWithScopesAndAppPublishingKeys() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			PROAPIKeyInfo key = (PROAPIKeyInfo) client.call(AUTH, "AddAPIKey", admin, "readKey", "", new String[] {"Authentication"});
			assertEquals(List.of("Authentication"), List.of(key.scopes));
			@SuppressWarnings("unchecked")
			List<PROAPIKeyInfo> keys = (List<PROAPIKeyInfo>) client.call(AUTH, "GetAPIKeyList", admin);
			// The list shows the key by name but with an empty key value; only the AddAPIKey reply
			// carried the value.
			assertTrue(keys.stream().anyMatch(k -> k.name.equals("readKey") && k.apiKey.isEmpty()));

			// A ticket that holds only the DNS name and the API key; no logon made it.
			PROTicket keyTicket = apiKeyTicket(key.apiKey);
			assertEquals("ROOT", ((PROEnvInfo) client.call(AUTH, "GetEnvironment", keyTicket, "ROOT")).name);
			// GetAPIKeyList falls outside the key's Authentication scope, so it is refused.
			assertRefused(Message.PROMSG_PROAI_APIKEY_NOT_AUTHORIZED, () -> client.call(AUTH, "GetAPIKeyList", apiKeyTicket(key.apiKey)));
			client.call(AUTH, "RemoveAPIKey", admin, "readKey");
			// After removal, the same key is refused as invalid.
			assertRefused(Message.PROMSG_PROAI_INVALID_APIKEY, () -> client.call(AUTH, "GetEnvironment", apiKeyTicket(key.apiKey), "ROOT"));

			// app-publishing keys are offered only to an account with the SC navigator admin capability
			assertRefused(Message.PROMSG_PROAI_APIKEY_IMPERSONATE_FAILURE,
					() -> client.call(AUTH, "AddAppPublishingAPIKeyForAccount", admin, DNS, "appKey", ""));
			// OR sets the capability bit without touching the others; the finally block clears it
			// again with AND NOT.
			sql("UPDATE co_tool.account SET capabilities = capabilities | ? WHERE name = 'ixvovex'", AccountCapabilities.SC_NAVIGATOR_ADMIN);
			try {
				PROAPIKeyInfo appKey = (PROAPIKeyInfo) client.call(AUTH, "AddAppPublishingAPIKeyForAccount", admin, DNS, "appKey", "");
				assertEquals(List.of("PublishApp"), List.of(appKey.scopes));
				@SuppressWarnings("unchecked")
				List<PROAPIKeyInfo> listed = (List<PROAPIKeyInfo>) client.call(AUTH, "GetAPIKeyList", admin);
				// App-publishing keys do not appear in the account's ordinary key list.
				assertTrue(listed.stream().noneMatch(k -> k.name.equals("appKey")));
				client.call(AUTH, "RemoveAppPublishingAPIKeyFromAccount", admin, DNS, "appKey");
				assertRefused(Message.PROMSG_PROAI_INVALID_APIKEY, () -> client.call(AUTH, "FillAPIKeyTicket", apiKeyTicket(appKey.apiKey)));
			} finally {
				sql("UPDATE co_tool.account SET capabilities = capabilities & ~? WHERE name = 'ixvovex'", AccountCapabilities.SC_NAVIGATOR_ADMIN);
			}
		}
	}

	@Test
	void multiFactorLogOn() throws Exception {
		try (ArmiClient client = connect()) {
			addUser(client, logOnAsAdmin(client), "ROOT", "mfa1");
			PROTicket ticket = logOn(client, "ROOT", "mfa1", PASSWORD);
			client.call(AUTH, "EnableMFA", ticket);
			assertTrue((Boolean) client.call(AUTH, "IsMFAEnabled", ticket));
			String uri = (String) client.call(AUTH, "GetQRCodeUri", ticket);
			// The URI is rewritten to http before parsing, and the regex keeps only the secret
			// parameter's value. For example, the query secret=ABC&issuer=X gives ABC.
			String secret = URI.create(uri.replace("otpauth://", "http://")).getQuery().replaceAll(".*secret=([^&]*).*", "$1");

			PROTicket pending = logOn(client, "ROOT", "mfa1", PASSWORD);
			// Once MFA is enabled, the password alone yields a ticket that still needs the second
			// factor.
			assertTrue(pending.mfa_required);
			// The code for the current time step, computed from the secret that the server shared.
			int code = new GoogleAuthenticator().getTotpPassword(secret);
			// Adding one modulo 1000000 always gives a different six-digit code; for example,
			// 999999 becomes 0, which %06d writes as 000000.
			assertRefused(Message.PROMSG_PROAI_USRAUTHMFA, () -> client.call(AUTH, "MFALogin", pending, String.format("%06d", (code + 1) % 1000000)));
			PROTicket full = (PROTicket) client.call(AUTH, "MFALogin", pending, String.format("%06d", code));
			assertFalse(full.mfa_required);
			// The full ticket carries a different entity from the pending ticket.
			assertNotEquals(pending.user.entity, full.user.entity);

			client.call(AUTH, "DisableMFA", full);
			assertFalse((Boolean) client.call(AUTH, "IsMFAEnabled", full));
			// After MFA is disabled, a plain logon no longer asks for a second factor.
			assertFalse(logOn(client, "ROOT", "mfa1", PASSWORD).mfa_required);
		}
	}

	// ---------------------------------------------------------------------------------------------

	static PROTicket logOn(ArmiClient client, String environment, String user, String password) throws Exception {
		return (PROTicket) client.call(AUTH, "Login", DNS, environment, user, password);
	}

	static PROUser addUser(ArmiClient client, PROTicket admin, String environment, String name) throws Exception {
		PROUser user = new PROUser();
		user.environment = environment;
		user.username = name;
		// Copies the entity id from the reply onto the user, so that later calls such as
		// AssociateUserGroup can identify this user.
		user.entity = ((PROEntInfo) client.call(AUTH, "AddUser", admin, user, name, name + "@example.com", PASSWORD)).entity;
		return user;
	}

	static PROGroup group(PROEntInfo info) {
		PROGroup group = new PROGroup();
		group.entity = info.entity;
		group.environment = info.environment.name;
		group.groupname = info.name;
		return group;
	}

	/**
	 * deny marks a denying entry; rights is a bit mask such as 4 | 2.
	 */
	static PROEntityAuthorization authorization(int entity, boolean deny, int rights) {
		PROEntityAuthorization authorization = new PROEntityAuthorization();
		authorization.entity = entity;
		authorization.deny = deny;
		authorization.authorization = rights;
		return authorization;
	}

	static PROTicket apiKeyTicket(String apiKey) {
		PROTicket ticket = new PROTicket();
		ticket.dnsName = DNS;
		ticket.apiKey = apiKey;
		return ticket;
	}


	/**
	 * Parameters are bound in order, starting at placeholder 1, and the statement runs through the
	 * server's own read-write data source.
	 */
	static void sql(String statement, Object... values) throws Exception {
		try (Connection c = context.getBean("readWriteDataSource", DataSource.class).getConnection();
				PreparedStatement update = c.prepareStatement(statement)) {
			for (int i = 0; i < values.length; i++) {
				update.setObject(i + 1, values[i]);
			}
			update.executeUpdate();
		}
	}
}
