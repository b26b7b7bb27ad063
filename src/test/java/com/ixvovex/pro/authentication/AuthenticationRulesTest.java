/*
 * Drives the authentication service through a live client and checks the refusal code that each
 * rule gives. The rules covered are tickets whose signed fields were changed, whose expiry has
 * passed or whose holder still owes a second factor; log-on blocking after repeated wrong
 * passwords; allow and deny entries on an environment's ACL, along with the powers kept for the
 * root administrator; and API keys, checked for scope, validity length and expiry while they act
 * as their owner. Users, log-ons, groups and key tickets come from the static helpers of
 * AuthenticationJobsTest, and each refusal is matched by its message code.
 */
package com.ixvovex.pro.authentication;

import static com.ixvovex.pro.authentication.AuthenticationJobsTest.AUTH;
import static com.ixvovex.pro.authentication.AuthenticationJobsTest.PASSWORD;
import static com.ixvovex.pro.authentication.AuthenticationJobsTest.addUser;
import static com.ixvovex.pro.authentication.AuthenticationJobsTest.apiKeyTicket;
import static com.ixvovex.pro.authentication.AuthenticationJobsTest.authorization;
import static com.ixvovex.pro.authentication.AuthenticationJobsTest.group;
import static com.ixvovex.pro.authentication.AuthenticationJobsTest.logOn;
import static com.ixvovex.pro.authentication.AuthenticationJobsTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.ServerTestBase;
import com.ixvovex.pro.armi.authentication.PROAPIKeyInfo;
import com.ixvovex.pro.armi.authentication.PROEntInfo;
import com.ixvovex.pro.armi.authentication.PROEnvInfo;
import com.ixvovex.pro.armi.authentication.PROGroup;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.authentication.data.Entity;
import com.ixvovex.pro.common.TicketTools;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * The rules that sign-on and administration rest on: ticket signature and expiry, log-on
 * blocking, rights on environments, API key scope and expiry.
 */
class AuthenticationRulesTest extends ServerTestBase {

	@Test
	void ticketsAreRefusedWhenAlteredExpiredOrWaitingForMfa() throws Exception {
		try (ArmiClient client = connect()) {
			addUser(client, logOnAsAdmin(client), "ROOT", "ticket1");
			PROTicket ticket = logOn(client, "ROOT", "ticket1", PASSWORD);
			// Changing the groups without recomputing ticketHash is enough for RefreshTicket to
			// reject the ticket as invalid rather than as expired.
			ticket.groups = new int[] {128};
			assertRefused(Message.PROMSG_PROAI_BADREQINVTKT, () -> client.call(AUTH, "RefreshTicket", ticket));

			PROTicket expired = logOn(client, "ROOT", "ticket1", PASSWORD);
			expired.expiration = System.currentTimeMillis() - 1000;
			// Re-signs the ticket with the value of configuration parameter 12, which
			// ticketHashCode takes as its second argument. The hash then matches, and the expiry
			// one second in the past is the only reason left for the refusal.
			expired.ticketHash = TicketTools.ticketHashCode(expired, query("SELECT value FROM ixvovex.configuration_parameters WHERE id = 12"));
			assertRefused(Message.PROMSG_PROAI_EXPIREDINVTKT, () -> client.call(AUTH, "RefreshTicket", expired));

			PROTicket user = logOn(client, "ROOT", "ticket1", PASSWORD);
			client.call(AUTH, "EnableMFA", user);
			// The new log-on comes after EnableMFA, so this ticket still waits for the second
			// factor; AddAPIKey refuses it with the MFA message.
			PROTicket pending = logOn(client, "ROOT", "ticket1", PASSWORD);
			assertRefused(Message.PROMSG_PROAI_USRAUTHMFA, () -> client.call(AUTH, "AddAPIKey", pending, "k", "", new String[] {"Task"}));
		}
	}

	@Test
	void wrongPasswordsBlockTheUserUntilASuccessResetsTheCount() throws Exception {
		try (ArmiClient client = connect()) {
			addUser(client, logOnAsAdmin(client), "ROOT", "block1");
			// Four wrong passwords in a row do not block the user yet: the correct log-on right
			// after still succeeds and resets the failure count.
			for (int i = 0; i < 4; i++) {
				assertRefused(Message.PROMSG_PROAI_USRAUTH, () -> logOn(client, "ROOT", "block1", "wrong"));
			}
			logOn(client, "ROOT", "block1", PASSWORD);
			// Five failures counted from zero after that reset do block the user, so even the
			// right password then gets the blocked message instead of the wrong-password one.
			for (int i = 0; i < 5; i++) {
				assertRefused(Message.PROMSG_PROAI_USRAUTH, () -> logOn(client, "ROOT", "block1", "wrong"));
			}
			assertRefused(Message.PROMSG_PROAI_USR_LOGIN_BLOCKED, () -> logOn(client, "ROOT", "block1", PASSWORD));
		}
	}

	@Test
	void rightsFollowTheEnvironmentAclAndTheRootAdministrator() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			PROEnvInfo env = (PROEnvInfo) client.call(AUTH, "AddEnvironment", admin, "rightsEnv", "", null);
			PROGroup readers = group((PROEntInfo) client.call(AUTH, "AddGroup", admin, "rightsEnv", "readers", ""));
			PROUser carl = addUser(client, admin, "rightsEnv", "carl");
			PROUser dora = addUser(client, admin, "rightsEnv", "dora");
			client.call(AUTH, "AssociateUserGroup", admin, carl, readers);
			// everyone of the environment may read and write, but readers are denied write
			client.call(AUTH, "ApplyAuthorizations", admin, new int[] {Entity.forEnvironment(env.id)},
					List.of(authorization(Entity.forEnvironment(env.id), false, 4 | 2), authorization(readers.entity, true, 2)));
			PROTicket carlTicket = logOn(client, "rightsEnv", "carl", PASSWORD);
			PROTicket doraTicket = logOn(client, "rightsEnv", "dora", PASSWORD);
			// A member of readers can still read, because the deny covers only write. The user
			// outside readers keeps both rights and may add a group.
			client.call(AUTH, "GetEntityList", carlTicket, "rightsEnv", null, new String[0]);
			assertRefused(Message.PROMSG_PROAI_AUTHGROUP_W, () -> client.call(AUTH, "AddGroup", carlTicket, "rightsEnv", "carls", ""));
			client.call(AUTH, "AddGroup", doraTicket, "rightsEnv", "doras", "");

			// a user may change the own password only; the ROOT environment and its administrator
			// are the root administrator's
			client.call(AUTH, "UpdatePassword", carlTicket, carl, "An0ther-pass");
			// Changing another user's password is refused as a write on the environment, even
			// though the caller may change their own.
			assertRefused(Message.PROMSG_PROAI_AUTHENV_W, () -> client.call(AUTH, "UpdatePassword", carlTicket, dora, "An0ther-pass"));
			// An ordinary user is refused creating environments, setting group limits and
			// impersonating the root administrator. Removing ROOT is refused even to the
			// administrator.
			assertRefused(Message.PROMSG_PROAI_AUTHENV_W, () -> client.call(AUTH, "AddEnvironment", doraTicket, "doraEnv", "", null));
			assertRefused(Message.PROMSG_PROAI_CANNOT_SET_MAX_USERS, () -> client.call(AUTH, "SetMaxUsersInGroup", doraTicket, readers, 3));
			PROUser root = new PROUser();
			root.environment = "ROOT";
			root.username = "admin";
			assertRefused(Message.PROMSG_ACTION_NO_ACCESS, () -> client.call(AUTH, "Impersonate", doraTicket, root));
			assertRefused(Message.PROMSG_PROAI_ENVDELSYS, () -> client.call(AUTH, "RemoveEnvironment", admin, "ROOT"));
		}
	}

	@Test
	void apiKeysActAsTheirOwnerWithinScopeAndValidity() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			// An expiry date of today is accepted. A date 366 days ahead is too long, and
			// yesterday is reported with the format message.
			String today = LocalDate.now().toString();
			assertRefused(Message.PROMSG_PROAI_INVALID_APIKEY_SCOPE, () -> client.call(AUTH, "AddAPIKey", admin, "k1", "", new String[] {"Nothing"}));
			assertRefused(Message.PROMSG_PROAI_APIKEY_VALIDITY_TOO_LONG,
					() -> client.call(AUTH, "AddAPIKey", admin, "k1", LocalDate.now().plusDays(366).toString(), new String[] {"Task"}));
			assertRefused(Message.PROMSG_PROAI_APIKEY_EXPDATE_INVALID_FORMAT,
					() -> client.call(AUTH, "AddAPIKey", admin, "k1", LocalDate.now().minusDays(1).toString(), new String[] {"Task"}));

			addUser(client, admin, "ROOT", "keyowner");
			PROTicket owner = logOn(client, "ROOT", "keyowner", PASSWORD);
			// The key is made by an ordinary user, so a ticket built from it can do only what that
			// user may do.
			PROAPIKeyInfo key = (PROAPIKeyInfo) client.call(AUTH, "AddAPIKey", owner, "ownerKey", today, new String[] {"Authentication"});
			// Each call builds a fresh ticket from the key string, so the key itself is checked
			// every time.
			PROTicket keyTicket = apiKeyTicket(key.apiKey);
			assertEquals("ROOT", ((PROEnvInfo) client.call(AUTH, "GetEnvironment", keyTicket, "ROOT")).name);
			assertRefused(Message.PROMSG_PROAI_AUTHENV_W, () -> client.call(AUTH, "AddEnvironment", apiKeyTicket(key.apiKey), "keyEnv", "", null));
			// ApplyAuthorizations is closed to key tickets as such, even with empty lists, which
			// is why its refusal differs from the AddEnvironment one.
			assertRefused(Message.PROMSG_PROAI_APIKEY_NOT_AUTHORIZED,
					() -> client.call(AUTH, "ApplyAuthorizations", apiKeyTicket(key.apiKey), new int[0], List.of()));

			// Backdates the expiry directly in the database, since AddAPIKey refuses past dates.
			// The same key string is then refused as invalid.
			sql("UPDATE ixvovex.api_keys SET expiration_date = CURRENT_DATE - 1 WHERE name = 'ownerKey'");
			assertRefused(Message.PROMSG_PROAI_INVALID_APIKEY, () -> client.call(AUTH, "GetEnvironment", apiKeyTicket(key.apiKey), "ROOT"));
		}
	}

	/**
	 * Runs the select on the read-write data source and returns the first column of the first row
	 * as a string. The select must yield at least one row.
	 */
	private static String query(String select) throws Exception {
		try (Connection c = context.getBean("readWriteDataSource", DataSource.class).getConnection();
				Statement s = c.createStatement(); ResultSet r = s.executeQuery(select)) {
			r.next();
			return r.getString(1);
		}
	}
}
