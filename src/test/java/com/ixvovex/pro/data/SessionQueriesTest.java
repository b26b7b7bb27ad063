/*
 * Tests the session list and statistics DAOs on three sessions seeded by native SQL inside a
 * rolled-back transaction. Each list query takes a ticket for the reader, a user filter, a project
 * filter and a date bound or status set: the ticket decides access and the other arguments narrow
 * the result. The helpers build fresh tickets, users and projects for every call.
 */
package com.ixvovex.pro.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.session.PROSessionListEntry;
import com.ixvovex.pro.armi.session.PROSessionStatisticsEntry;
import com.ixvovex.pro.authentication.data.Authorization;
import com.ixvovex.pro.authentication.data.Entity;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;
import com.ixvovex.pro.data.dao.PROSessionListEntryDao;
import com.ixvovex.pro.data.dao.PROSessionStatisticsEntryDao;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The session list (native SQL) and the session statistics (HQL aggregates).
 */
class SessionQueriesTest extends DataTestBase {

	/** Names no other test uses, as other tests' sessions share the database. */
	private static final String APP = "DaoTestApp";
	private static final int JOE = 0x7007;

	/** s1 admin running (Jan), s2 Joe finished (Feb, readable by Joe), s3 Joe deleted (Mar). */
	private static void sessions() {
		sql("INSERT INTO authentication_users (user_enc, env, login) VALUES (?, 0, 'joe')", JOE);
		sql("INSERT INTO publishing_ixvovex (id, name) VALUES (1, 'IXV-1')");
		sql("INSERT INTO publishing_models (id, name, version, ixvovex_version_id) VALUES (1, ?, '1.0', 1)", APP);
		// The same encoded authorization string is stored on s2 and s3, and it grants access to
		// JOE alone.
		String readableBy7 = new EntityAuthorizationList(new Entity(JOE), new Authorization(true, false, false)).encode();
		session("s1", 0, 3, "2020-01-05 10:00:00", 10, "");
		session("s2", JOE, 5, "2020-02-10 10:00:00", 20, readableBy7);
		session("s3", JOE, 8, "2020-03-15 10:00:00", 40, readableBy7);
	}

	/**
	 * Submit and start times equal the creation date, and run_time is twice queue_time, so s1, s2
	 * and s3 get run times of 20, 40 and 80.
	 */
	private static void session(String id, int user, int status, String date, int queueTime, String authorization) {
		sql("INSERT INTO session_requests (id, user_enc, model, model_version, status, date_created, submit_time, start_time,"
				+ " queue_time, run_time, authorization_enc) VALUES (?, ?, ?, '1.0', ?, ?, ?, ?, ?, ?, ?)",
				id, user, APP, status, date, date, date, queueTime, 2 * queueTime, authorization);
	}

	private static PROTicket ticket(int entity) {
		PROTicket ticket = new PROTicket();
		ticket.user = user(entity);
		ticket.groups = new int[0];
		return ticket;
	}

	/** A negative entity is the wildcard user. */
	private static PROUser user(int entity) {
		PROUser user = new PROUser();
		user.entity = entity;
		return user;
	}

	private static PROProject project(String name, String version) {
		PROProject project = new PROProject();
		project.name = name;
		project.version = version;
		return project;
	}

	private static List<String> ids(List<PROSessionListEntry> entries) {
		return entries.stream().map(entry -> entry.session.sessionID).toList();
	}

	@Test
	void sessionListFiltersByStateUserProjectDateAndAccess() {
		rolledBack(() -> {
			sessions();
			PROSessionListEntryDao dao = bean(PROSessionListEntryDao.class);
			// Entity 0 is the administrator, given a ticket with no groups.
			PROTicket admin = ticket(0);
			// s3 is left out because it is deleted, and a Date(0) lower bound admits the creation
			// dates of s1 and s2.
			List<PROSessionListEntry> all = dao.getNotDeletedSessions(admin, user(-1), project(APP, ""), new Date(0));
			assertEquals(List.of("s1", "s2"), ids(all));
			// Index 1 is s2, as the assertion above shows.
			PROSessionListEntry s2 = all.get(1);
			assertEquals("joe", s2.owner.username);
			// JOE's env 0 is reported as the environment ROOT.
			assertEquals("ROOT", s2.owner.environment);
			assertEquals(APP, s2.project.project.name);
			// The project name matches regardless of case, and the user filter narrows the result
			// to JOE's s2.
			assertEquals(List.of("s2"), ids(dao.getNotDeletedSessions(admin, user(JOE), project(APP.toUpperCase(), "1.0"), new Date(0))));
			Date february = new SimpleDateFormat("yyyy-MM-dd").parse("2020-02-01");
			// Sessions created before the given date are dropped, which removes s1 and leaves s2.
			assertEquals(List.of("s2"), ids(dao.getNotDeletedSessions(admin, user(-1), project(APP, ""), february)));
			// Joe may read only the sessions whose authorization names him
			assertEquals(List.of("s2"), ids(dao.getNotDeletedSessions(ticket(JOE), user(-1), project(APP, ""), new Date(0))));

			// The statuses 3 and 8 form a set, not a range: a range would also take s2's status 5,
			// yet only s1 and s3 come back, including the deleted s3.
			assertEquals(List.of("s1", "s3"), ids(dao.getSessionsWithStatus(admin, user(-1), project(APP, ""), 3, 8)));
			// The * wildcard returns every session, and other rows may exist, so only containment
			// is checked.
			assertTrue(ids(dao.getAllById(admin, new String[] {"*"})).containsAll(List.of("s1", "s2", "s3")));
			// Ids match regardless of case and come back as s2, s3 rather than in the order
			// requested.
			assertEquals(List.of("s2", "s3"), ids(dao.getAllById(admin, new String[] {"S3", "s2"})));
			assertEquals(List.of(), ids(dao.getAllById(admin, new String[0])));
		});
	}

	@Test
	void statisticsGroupAndFilter() {
		rolledBack(() -> {
			sessions();
			PROSessionStatisticsEntryDao dao = bean(PROSessionStatisticsEntryDao.class);
			// With no grouping names, one row totals all three sessions, deleted s3 included:
			// queue times 10, 20 and 40 give a minimum of 10 and an integer average of 23 (70/3),
			// and run times 20, 40 and 80 give a maximum of 80; Date(0) as the second date clearly
			// sets no upper limit.
			PROSessionStatisticsEntry total = dao.getStatistics(user(-1), project(APP, ""), new Date(0), new Date(0), 0, new String[0]).get(0);
			assertEquals(3, total.submitted);
			assertEquals(10, total.queueTime.min);
			assertEquals(23, total.queueTime.avg);
			assertEquals(80, total.runTime.max);

			List<PROSessionStatisticsEntry> rows = dao.getStatistics(user(JOE), project(APP.toUpperCase(), "1.0"),
					new SimpleDateFormat("yyyy-MM-dd").parse("2020-02-01"), new Date(0), 2,
					new String[] {"date", "user", "model", "version", "status"});
			// Filtering by JOE and the later start leaves s2 and s3, and grouping by status as
			// well keeps them in two rows.
			assertEquals(2, rows.size());
			// Status 5 picks out s2's row.
			PROSessionStatisticsEntry february = rows.stream().filter(row -> row.status == 5).findFirst().orElseThrow();
			assertEquals("2020-02", february.period);
			assertEquals(JOE, february.user.entity);
			assertEquals(APP, february.project.name);
			assertEquals("1.0", february.project.version);
			assertEquals(1, february.submitted);
			// The row holds s2 alone, so its maximum queue time is s2's 20.
			assertEquals(20, february.queueTime.max);

			// An unknown grouping name such as colour is refused with PROMSG_PROT_INVALIDGROUPING.
			assertRefused(Message.PROMSG_PROT_INVALIDGROUPING, () -> dao.getStatistics(user(-1), project("", ""),
					new Date(0), new Date(0), 0, new String[] {"colour"}));
		});
	}
}
