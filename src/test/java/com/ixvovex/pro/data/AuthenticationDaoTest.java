/*
 * Exercises the API key and authentication user DAOs inside rolled-back transactions from
 * DataTestBase, so the rows the tests insert are gone after each test. Rows are seeded by native
 * SQL with the fixed user and group ids below. DAO results are then checked, or DaoException codes
 * through assertRefused. Time-dependent checks pass an explicit instant built from DAY instead of
 * reading the clock.
 */
package com.ixvovex.pro.data;

import static com.ixvovex.pro.data.i18n.MessageSupport.Message.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvovex.pro.common.IxvovexDefs.APIKeyScope;
import com.ixvovex.pro.data.dao.IPROAPIKeyDao;
import com.ixvovex.pro.data.dao.IPROAuthenticationUserDao;
import com.ixvovex.pro.data.entities.PROAPIKey;
import com.ixvovex.pro.data.entities.PROAuthenticationGroup;
import com.ixvovex.pro.data.entities.PROAuthenticationGroupPK;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROAuthenticationUserPK;

import jakarta.persistence.EntityManager;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Finding API keys (expiry, scope mask) and users.
 */
class AuthenticationDaoTest extends DataTestBase {

	/**
	 * This is the fixed reference day: key expiries and lookup instants are set relative to it, so
	 * the results do not depend on today's date.
	 */
	private static final LocalDate DAY = LocalDate.of(2030, 6, 15);
	/** Users and a group no other test has, as other tests' users share the database. */
	private static final int JOE = 0x7007, ANN = 0x7008, KEYS = 0x7009, SMALL = 0x70C8;

	/**
	 * A null expiry is passed to the entity as null rather than converted.
	 */
	private static PROAPIKey key(int user, String name, String hash, LocalDate expiry, int scopes, boolean byPro) {
		PROAPIKey key = new PROAPIKey();
		key.setUserEnc(user);
		key.setName(name);
		key.setKey(hash);
		key.setExpirationDate(expiry == null ? null : Date.valueOf(expiry));
		key.setAuthorizedScopesBitmask(scopes);
		key.setCreatedByPRO(byPro);
		return key;
	}

	@Test
	void apiKeysAreCheckedForScopeUserUniquenessAndExpiry() {
		rolledBack(() -> {
			IPROAPIKeyDao dao = bean(IPROAPIKeyDao.class);
			sql("INSERT INTO authentication_users (user_enc, env, login) VALUES (?, 0, 'dao-keys')", KEYS);
			// A mask holding only PublishApp's code lets the key pass the PublishApp check below
			// and fail the Task check.
			int publishApp = APIKeyScope.PublishApp.getCode();
			dao.create(key(KEYS, "ci", "hash-ci", DAY, publishApp, false));
			// This key expires the day before DAY, so it is dropped from the listing and later
			// removed by removeAllExpiredKeys(DAY).
			dao.create(key(KEYS, "old", "hash-old", DAY.minusDays(1), publishApp, false));
			// Created by PRO, so the user key listing below must leave it out even though it has
			// no expiry.
			dao.create(key(KEYS, "internal", "hash-internal", null, publishApp, true));
			// Shifting 1 by the number of scopes sets a bit past every defined scope, so the mask
			// is refused.
			assertRefused(PROMSG_PROAI_INVALID_APIKEY_SCOPE, () -> dao.create(key(KEYS, "x", "h", null, 1 << APIKeyScope.values().length, false)));
			// No authentication_users row exists for JOE in this test, so a key for that user is
			// refused.
			assertRefused(PROMSG_PROAI_APIKEYFORINVALIDUSER, () -> dao.create(key(JOE, "x", "h", null, 0, false)));
			// This key reuses ci's hash under a new name, so the hash is refused as a duplicate.
			assertRefused(PROMSG_PROAI_APIKEYEXISTST, () -> dao.create(key(KEYS, "other", "hash-ci", null, 0, false)));
			// This key reuses the name ci with a new hash, so the name is refused as a duplicate.
			assertRefused(PROMSG_PROAI_APIKEYNAMEEXISTST, () -> dao.create(key(KEYS, "ci", "hash-new", null, 0, false)));

			// valid through its expiration day
			assertEquals("ci", dao.getByKey("hash-ci", DAY.atTime(23, 59)).getName());
			// One day later the same key is refused with APIKEYIDEXISTST, not with the not-found
			// code that an unknown hash gets.
			assertRefused(PROMSG_PROAI_APIKEYIDEXISTST, () -> dao.getByKey("hash-ci", DAY.plusDays(1).atStartOfDay()));
			assertRefused(PROMSG_DAO_OBJECTNEXIST, () -> dao.getByKey("hash-unknown", DAY.atStartOfDay()));
			// No exception means the key holds the scope.
			dao.checkAPIKeyHasAuthorization("hash-ci", APIKeyScope.PublishApp, DAY.atStartOfDay());
			assertRefused(PROMSG_PROAI_APIKEY_NOT_AUTHORIZED, () -> dao.checkAPIKeyHasAuthorization("hash-ci", APIKeyScope.Task, DAY.atStartOfDay()));

			PROAuthenticationUser owner = bean(IPROAuthenticationUserDao.class).getUser(KEYS);
			// neither keys made by PRO nor expired ones are listed
			assertEquals(List.of("ci"), dao.getAllUserKeys(owner, DAY.atStartOfDay()).stream().map(PROAPIKey::getName).toList());
			// This call takes a day, not a time; with DAY it removes old but keeps ci, whose
			// expiry is DAY itself.
			dao.removeAllExpiredKeys(DAY);
			assertRefused(PROMSG_DAO_OBJECTNEXIST, () -> dao.getByUserAndName(KEYS, "old"));
			assertEquals("ci", dao.getByUserAndName(KEYS, "ci").getName());
		});
	}

	@Test
	void usersAreFoundByLoginIdAndTokenAndKeepGroupRules() {
		rolledBack(() -> {
			IPROAuthenticationUserDao dao = bean(IPROAuthenticationUserDao.class);
			sql("INSERT INTO authentication_users (user_enc, env, login, token, token_enabled) VALUES (?, 0, 'dao-joe', 'tok-7', true),"
					+ " (?, 0, 'dao-ann', 'tok-8', false)", JOE, ANN);
			sql("INSERT INTO authentication_groups (grp_enc, env, usrgroup, max_users) VALUES (?, 0, 'dao-small', 1)", SMALL);
			sql("INSERT INTO authentication_user_groups (user_enc, grp_enc) VALUES (?, ?)", JOE, SMALL);
			// The login lookup ignores case: DAO-JOE finds dao-joe in env 0.
			assertEquals(JOE, dao.getUser(0, "DAO-JOE").getPk().getUserEnc());
			assertRefused(PROMSG_DAO_OBJECTNEXIST, () -> dao.getUser(0, "nobody"));
			assertEquals("dao-joe", dao.findByUserIdAndEnv(JOE, 0).getLogin());
			// JOE's row exists only in env 0, so env 1 finds nothing.
			assertRefused(PROMSG_DAO_OBJECTNEXIST, () -> dao.findByUserIdAndEnv(JOE, 1));
			assertEquals("dao-joe", dao.findByToken("tok-7").getLogin());
			// tok-8 belongs to ANN, whose token_enabled is false, so the token lookup finds
			// nothing.
			assertRefused(PROMSG_DAO_OBJECTNEXIST, () -> dao.findByToken("tok-8"));

			PROAuthenticationGroup small = bean(EntityManager.class).find(PROAuthenticationGroup.class, new PROAuthenticationGroupPK(SMALL));
			// dao-small allows one user and already holds JOE, so adding ANN is refused.
			assertRefused(PROMSG_PROAI_TOO_MANY_USERS_IN_GROUP, () -> dao.addUserToGroup(dao.getUser(ANN), small));
			// dao-small is JOE's only group, so removing JOE from it is refused.
			assertRefused(PROMSG_PROAI_LASTGROUP, () -> dao.removeUserFromGroup(dao.getUser(JOE), small));

			// a deleted user's data passes to the administrator, its keys go with it
			sql("INSERT INTO session_requests (id, user_enc, date_created) VALUES ('s7', ?, '2020-01-01 00:00:00')", JOE);
			sql("INSERT INTO storage_buckets (id, label, owner_id) VALUES ('b7', 'joe', ?)", JOE);
			bean(IPROAPIKeyDao.class).create(key(JOE, "joe", "hash-joe", null, 0, false));
			// Deleting JOE is expected to hand the session and bucket rows to user 0 and to remove
			// JOE's API key.
			dao.delete(new PROAuthenticationUserPK(JOE));
			// The flush sends the delete to the database so the native query below sees its
			// effects.
			bean(EntityManager.class).flush();
			// The three subqueries form one row whose columns are flattened into a list; the count
			// comes back as a long, hence 0L.
			assertEquals(List.of(0, 0, 0L), bean(EntityManager.class).createNativeQuery("SELECT (SELECT user_enc FROM session_requests WHERE id = 's7'),"
					+ " (SELECT owner_id FROM storage_buckets WHERE id = 'b7'), (SELECT count(*) FROM api_keys WHERE user_enc = ?)")
					.setParameter(1, JOE).getResultList().stream()
					.flatMap(row -> List.of((Object[]) row).stream()).toList());
			assertRefused(PROMSG_DAO_OBJECTNEXIST, () -> dao.getUser(JOE));
		});
	}
}
