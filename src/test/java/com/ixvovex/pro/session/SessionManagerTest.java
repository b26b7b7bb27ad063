/*
 * Drives the session manager service over a client connection and checks session states, listings,
 * statistics, usage paging, queue priorities and refused state changes. NewSession creates
 * sessions, and start, acknowledge, interrupt, end and set-state calls move them between states.
 * The tests read the results back through CurrentState, the listing calls and the request info. A
 * start time an hour ahead keeps a session queued, so a test can step it by hand; a start time of
 * zero lets the runner take it at once. The tests share the app published in the one-time setup
 * and the planner user created there.
 */
package com.ixvovex.pro.session;

import static com.ixvovex.pro.data.entities.IxvovexSessionState.AS_DELETED;
import static com.ixvovex.pro.data.entities.IxvovexSessionState.AS_ERROR;
import static com.ixvovex.pro.data.entities.IxvovexSessionState.AS_FINISHED;
import static com.ixvovex.pro.data.entities.IxvovexSessionState.AS_INTERRUPTED;
import static com.ixvovex.pro.data.entities.IxvovexSessionState.AS_QUEUED;
import static com.ixvovex.pro.data.entities.IxvovexSessionState.AS_READY;
import static com.ixvovex.pro.data.entities.IxvovexSessionState.AS_RUNNING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.AppTestBase;
import com.ixvovex.pro.armi.api.Api;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.configuration.QueuePriority;
import com.ixvovex.pro.armi.metering.Activity;
import com.ixvovex.pro.armi.metering.SessionCharacteristics;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.session.PRORequestInfo;
import com.ixvovex.pro.armi.session.PROSession;
import com.ixvovex.pro.armi.session.PROSessionListEntry;
import com.ixvovex.pro.armi.session.PROSessionStatisticsEntry;
import com.ixvovex.pro.armi.session.SessionUsage;
import com.ixvovex.pro.armi.session.SessionUsageResult;
import com.ixvovex.pro.data.dao.IPROSessionRequestDao;
import com.ixvovex.pro.data.dao.SessionRunDao;
import com.ixvovex.pro.data.dao.SessionRunMetricsDao;
import com.ixvovex.pro.data.entities.IxvovexSessionState;
import com.ixvovex.pro.data.entities.SessionRun;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SessionManagerTest extends AppTestBase {

	private static final String SM = "PROSessionManagerService";
	private static final String API = "API-SessionManagerService-1.0";
	/**
	 * This is a start time one hour ahead, in epoch seconds. Sessions started with it stay queued,
	 * and the statistics window and the date listing are both built around it.
	 */
	private static final int LATER = (int) (System.currentTimeMillis() / 1000 + 3600);
	private static PROProject app;
	/**
	 * Passed as the user filter to every listing and statistics call: entity -1 with the name "*".
	 */
	private static PROUser everyone;

	@BeforeAll
	static void publishAppAndAddUser() throws Exception {
		app = publish("solver", "");
		everyone = new PROUser();
		everyone.entity = -1;
		everyone.username = "*";
		try (ArmiClient client = connect()) {
			logOnAsNewUser(client, "planner");
		}
	}

	private static PROSession newSession(ArmiClient client, PROTicket ticket, PROProject project) throws Exception {
		return (PROSession) client.call(SM, "NewSession", ticket, project, List.of());
	}

	private static int stateOf(ArmiClient client, PROTicket ticket, PROSession session) throws Exception {
		return (Integer) client.call(SM, "CurrentState", ticket, session);
	}

	/**
	 * Polls every 100 ms, at most 300 times (about 30 seconds), and stops at the first match. The
	 * final assertion reads the state once more, so a timeout fails and reports the last state
	 * seen.
	 */
	private static void awaitState(ArmiClient client, PROTicket ticket, PROSession session, IxvovexSessionState state) throws Exception {
		for (int i = 0; i < 300 && stateOf(client, ticket, session) != state.ordinal(); i++) {
			Thread.sleep(100);
		}
		assertEquals(state.ordinal(), stateOf(client, ticket, session));
	}

	@SuppressWarnings("unchecked")
	private static List<String> ids(Object entries) {
		return ((List<PROSessionListEntry>) entries).stream().map(e -> e.session.sessionID).sorted().toList();
	}

	@Test
	void aSolverSessionIsQueuedStartedFollowedAndEnded() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);

			// Scheduled for later: it waits in the runner while it reports its tasks, then is ended.
			PROSession waiting = newSession(client, admin, app);
			PRORequestInfo info = new PRORequestInfo();
			info.description = "nightly";
			client.call(SM, "SetRequestInfo", admin, waiting, info);
			assertEquals("nightly", ((PRORequestInfo) client.call(SM, "GetRequestInfo", admin, waiting)).description);
			// Because the start time is LATER, the session stays queued and the runner does not
			// take it. This lets the two acknowledgements below move it by hand.
			client.call(SM, "StartSession", admin, waiting, "Default", 0, LATER);
			assertEquals(AS_QUEUED.ordinal(), stateOf(client, admin, waiting));
			// A task acknowledgement alone moves a queued session to running, and finishing all
			// tasks then makes it ready.
			client.call(SM, "AckStartedNewTask", admin, waiting, 0);
			assertEquals(AS_RUNNING.ordinal(), stateOf(client, admin, waiting));
			client.call(SM, "AckFinishedAllTasks", admin, waiting);
			assertEquals(AS_READY.ordinal(), stateOf(client, admin, waiting));
			client.call(SM, "EndSession", admin, waiting);
			// EndSession's effect shows up later, so the test polls here instead of reading the
			// state once.
			awaitState(client, admin, waiting, AS_FINISHED);

			// Started now: the session program runs and ends by itself.
			PROSession now = newSession(client, admin, app);
			// With start time 0, the runner picks the session up at once and the app's program
			// finishes it without further calls.
			client.call(SM, "StartSession", admin, now, "Default", 0, 0);
			awaitState(client, admin, now, AS_FINISHED);

			PROSession interrupted = newSession(client, admin, app);
			client.call(SM, "StartSession", admin, interrupted, "Default", 0, LATER);
			// Interrupting a queued session takes effect immediately, so the state is read once,
			// without polling.
			client.call(SM, "InterruptSession", admin, interrupted);
			assertEquals(AS_INTERRUPTED.ordinal(), stateOf(client, admin, interrupted));

			PROTicket planner = (PROTicket) client.call("PROAuthenticationService", "Login", DNS, "ROOT", "planner", "Secret-Passw0rd-1");
			// planner may not run the app, so NewSession itself is refused with the
			// no-authorisation message.
			assertRefused(Message.PROMSG_PROP_NOAUTHEXECAPP, () -> newSession(client, planner, app));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void sessionsAreListedCountedAndCleared() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			// The session listings are filtered by this fresh project, so they see only the three
			// sessions made here.
			PROProject listed = publish("lister", "");
			PROSession ended = newSession(client, admin, listed);
			PROSession queued = newSession(client, admin, listed);
			PROSession running = newSession(client, admin, listed);
			PRORequestInfo info = new PRORequestInfo();
			info.status = 42;
			client.call(SM, "SetRequestInfo", admin, running, info);
			// running gets its state from the task acknowledgement alone and is never started.
			// queued is never started at all, and ended is interrupted straight from creation.
			client.call(SM, "AckStartedNewTask", admin, running, 0);
			client.call(SM, "InterruptSession", admin, ended);

			// The id is sent in upper case, so the match must ignore case. The (Object) cast
			// passes the array as one argument instead of spreading it over the varargs.
			List<PROSessionListEntry> byId = (List<PROSessionListEntry>) client.call(SM, "RetrieveSessionList", admin,
					(Object) new String[] {running.sessionID.toUpperCase()});
			assertEquals(1, byId.size());
			assertEquals(AS_RUNNING.ordinal(), byId.get(0).status);
			assertEquals(42, byId.get(0).requestInfo.status);
			assertEquals("lister", byId.get(0).project.project.name);
			// From time 0 every session of the project is listed. From LATER none is, because all
			// three were created before it.
			List<String> all = ids(client.call(SM, "RetrieveSessionListByDate", admin, everyone, listed, 0L));
			assertEquals(List.of(ended.sessionID, queued.sessionID, running.sessionID).stream().sorted().toList(), all);
			assertEquals(List.of(), ids(client.call(SM, "RetrieveSessionListByDate", admin, everyone, listed, (long) LATER)));
			// Only the acknowledged session counts as active, and the never-started one is the
			// only session in state 0.
			assertEquals(List.of(running.sessionID), ids(client.call(SM, "RetrieveActiveSessionList", admin, everyone, listed)));
			assertEquals(List.of(queued.sessionID), ids(client.call(SM, "RetrieveSessionListByStatus", admin, everyone, listed, 0)));

			// Grouped by model and status, the three sessions form three groups of one each,
			// because each is in a different state.
			List<PROSessionStatisticsEntry> byStatus = (List<PROSessionStatisticsEntry>) client.call(SM, "RetrieveSessionStatistics", admin,
					everyone, listed, 0L, 0L, 3, (Object) new String[] {"model", "status"});
			assertEquals(3, byStatus.size());
			assertTrue(byStatus.stream().allMatch(entry -> entry.submitted == 1 && "lister".equals(entry.project.name)));
			// The window runs from an hour ago to an hour ahead and so covers now. Grouped by date
			// and user, all three sessions fall into one group, whose period label is ten
			// characters long.
			List<PROSessionStatisticsEntry> byDay = (List<PROSessionStatisticsEntry>) client.call(SM, "RetrieveSessionStatistics", admin,
					everyone, listed, (long) LATER - 7200, (long) LATER, 3, (Object) new String[] {"date", "user"});
			assertEquals(1, byDay.size());
			assertEquals(3, byDay.get(0).submitted);
			assertEquals(10, byDay.get(0).period.length());

			// Only ended sessions are cleared.
			client.call(SM, "ClearSessionDatabase", admin, (Object) new String[] {ended.sessionID, queued.sessionID});
			// The request also named the queued session. It is left in place and the call does not
			// fail.
			all = ids(client.call(SM, "RetrieveSessionListByDate", admin, everyone, listed, 0L));
			assertEquals(List.of(queued.sessionID, running.sessionID).stream().sorted().toList(), all);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void theApiQueuesFollowsAndClearsSessions() throws Exception {
		try (ArmiClient client = connect()) {
			// The versioned API takes a plain string ticket and names the project by its name and
			// version instead of a PROProject.
			String ticket = (String) client.call("API-AuthenticationService-1.0", "Login", DNS, "ROOT", "admin", "admin");
			Api.Project project = new Api.Project();
			project.name = app.name;
			project.version = app.version;
			Api.Session session = (Api.Session) client.call(API, "NewSession", ticket, project);
			Api.RequestInfo info = new Api.RequestInfo();
			info.description = "from the API";
			client.call(API, "SetRequestInfo", ticket, session, info);
			// LATER keeps this session queued, which is why the status below is AS_QUEUED and the
			// licence profile is still the one passed here.
			client.call(API, "StartSession", ticket, session, "Default", 0, LATER);

			Api.SessionInfo found = (Api.SessionInfo) client.call(API, "RetrieveSessionInfo", ticket, session.sessionID);
			assertEquals("from the API", found.requestInfo.description);
			assertEquals(AS_QUEUED.ordinal(), found.status);
			assertEquals("Default", found.licenseProfile);
			assertTrue(((List<Api.SessionInfo>) client.call(API, "RetrieveSessions", ticket)).stream()
					.anyMatch(s -> s.session.sessionID.equals(session.sessionID)));

			// After the interruption, RetrieveSessions no longer lists the session, so that call
			// shows only sessions still in play.
			client.call(API, "InterruptSession", ticket, session);
			assertTrue(((List<Api.SessionInfo>) client.call(API, "RetrieveSessions", ticket)).stream()
					.noneMatch(s -> s.session.sessionID.equals(session.sessionID)));
			client.call(API, "ClearSessionDatabase", ticket, (Object) new String[] {session.sessionID});
			// Once cleared, the lookup still returns an info object, with a null session, rather
			// than a refusal.
			assertNull(((Api.SessionInfo) client.call(API, "RetrieveSessionInfo", ticket, session.sessionID)).session);
		}
	}

	@Test
	void theUsageReportComesInPages() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			// The report counts from whole seconds: start in a fresh one.
			long begin = System.currentTimeMillis() / 1000 + 1;
			// Sleeping until the start of second begin means every run inserted below is stamped
			// at or after begin.
			Thread.sleep(Math.max(0, begin * 1000 - System.currentTimeMillis()));
			// One page holds 1024 sessions; the first session had two activities.
			inTransaction(() -> {
				// i runs from 0 to 1024 inclusive, giving 1025 sessions: one full page and exactly
				// one more on a second page.
				for (int i = 0; i <= 1024; i++) {
					SessionCharacteristics characteristics = new SessionCharacteristics();
					characteristics.id = "usage-" + i;
					characteristics.type = "solver";
					characteristics.app = "solver";
					characteristics.appVersion = "1.0";
					// The runs and their metrics are written straight through the DAO beans inside
					// one transaction, without going through the session manager.
					SessionRun run = bean(SessionRunDao.class).updateOrElseInsert(1L, admin, characteristics, 0);
					for (int a = 0; a < (i == 0 ? 2 : 1); a++) {
						Activity activity = new Activity();
						activity.name = "solve" + a;
						activity.duration = 10 + a;
						// For usage-0 the peaks are 3,000,000,000 and 6,000,000,000 bytes, both
						// beyond int range, so the report has to carry them as long values.
						activity.peakMemory = 3_000_000_000L * (a + 1);
						bean(SessionRunMetricsDao.class).updateOrElseInsert(run, activity);
					}
				}
				return null;
			});
			// The + 1 keeps the current second inside the report window.
			long end = System.currentTimeMillis() / 1000 + 1;

			SessionUsageResult first = (SessionUsageResult) client.call("PROSessionsUsageService", "Retrieve", admin, begin, end);
			assertEquals(1024, first.sessionUsage.size());
			// The first page's token fetches the rest. A null token on the last page means there
			// is nothing more to fetch.
			SessionUsageResult rest = (SessionUsageResult) client.call("PROSessionsUsageService", "ContinueRetrieve", admin, first.continuationToken);
			assertEquals(1, rest.sessionUsage.size());
			assertNull(rest.continuationToken);
			List<SessionUsage> usage = new ArrayList<>(first.sessionUsage);
			usage.addAll(rest.sessionUsage);
			assertEquals(1025, usage.stream().map(u -> u.sessionId).distinct().count());
			SessionUsage firstRun = usage.stream().filter(u -> u.sessionId.equals("usage-0")).findFirst().orElseThrow();
			// Durations add up, 10 + 11 = 21, but peak memory is the larger of the two peaks,
			// 6,000,000,000, not their 9,000,000,000 sum.
			assertEquals(21, firstRun.duration);
			assertEquals(6_000_000_000L, firstRun.peakMemory);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void theBestMatchingPriorityRuleOrTheDefaultLevelSetsTheQueuePriority() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			PROProject prio = publish("prio", "");
			// Each rule is a user pattern, an app-name pattern, a version pattern and a priority
			// level, in that order.
			for (String[] rule : new String[][] {{".*", "prio", "", "4"}, {"admin@ROOT", "prio.*", "1\\..*", "2"},
					{"planner@ROOT", "", "", "1"}, {".*", "prio", "2\\..*", "1"}}) {
				QueuePriority priority = new QueuePriority();
				priority.user = rule[0];
				priority.appName = rule[1];
				priority.appVersion = rule[2];
				priority.priority = Integer.parseInt(rule[3]);
				client.call("PROConfigurationService", "SaveQueuePriority", admin, priority);
			}
			PROSession ruled = newSession(client, admin, prio);
			// admin's session of "prio" can match both the first rule (level 4) and the second
			// (level 2), and the test expects 2. The third rule is for planner, and the fourth
			// needs a version starting with "2.".
			client.call(SM, "StartSession", admin, ruled, "Default", -1, LATER);
			PROSession unruled = newSession(client, admin, app);
			// No rule names "solver", so the test expects the default level 5. The licence name is
			// deliberately one that does not exist.
			client.call(SM, "StartSession", admin, unruled, "no such licence", 0, LATER);
			// The rules go again: other tests see the configuration too.
			for (QueuePriority rule : (List<QueuePriority>) client.call("PROConfigurationService", "GetAllQueuePriorities", admin)) {
				client.call("PROConfigurationService", "DeleteQueuePriority", admin, rule.id);
			}

			// The priority and licence are read from the stored request through its DAO.
			IPROSessionRequestDao sessions = bean(IPROSessionRequestDao.class);
			assertEquals(2, sessions.findBySessionId(ruled.sessionID).orElseThrow().getPriority());
			assertEquals(5, sessions.findBySessionId(unruled.sessionID).orElseThrow().getPriority());
			// An unknown licence name falls back to the default worker profile.
			assertEquals("Default", sessions.findBySessionId(unruled.sessionID).orElseThrow().getLicenseName());
		}
	}

	@Test
	void refusedAndFinalStateChanges() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			PROTicket planner = (PROTicket) client.call("PROAuthenticationService", "Login", DNS, "ROOT", "planner", "Secret-Passw0rd-1");
			PROSession session = newSession(client, admin, app);
			// planner does not own this session, so even reading its state is refused.
			assertRefused(Message.PROMSG_PROT_SESSIONAUTH, () -> client.call(SM, "CurrentState", planner, session));
			// A session that was never started cannot be set to deleted.
			assertRefused(Message.PROMSG_PROT_SESSIONINVSTATE, () -> client.call(SM, "SetCurrentState", admin, session, AS_DELETED.ordinal(), ""));
			client.call(SM, "StartSession", admin, session, "Default", 0, LATER);
			// A queued session cannot be started a second time.
			assertRefused(Message.PROMSG_PROT_SESSIONINVSTATE, () -> client.call(SM, "StartSession", admin, session, "Default", 0, 0));

			// An ended session keeps its end state and error message.
			client.call(SM, "SetCurrentState", admin, session, AS_ERROR.ordinal(), "out of memory");
			// Both the later RUNNING and the interrupt are accepted without error, yet the state
			// stays at AS_ERROR.
			client.call(SM, "SetCurrentState", admin, session, AS_RUNNING.ordinal(), "");
			client.call(SM, "InterruptSession", admin, session);
			assertEquals(AS_ERROR.ordinal(), stateOf(client, admin, session));
			assertEquals("out of memory", ((PRORequestInfo) client.call(SM, "GetRequestInfo", admin, session)).errorMessage);

			PROSession unknown = new PROSession();
			unknown.sessionID = "no-such-session";
			// A session id the manager does not know is refused as not found.
			assertRefused(Message.PROMSG_PROT_SESSNFOUND, () -> client.call(SM, "EndSession", admin, unknown));

			// A session whose program cannot start ends in error with the runner's message.
			PROSession failing = newSession(client, admin, publish("unpublished", "", ELSEWHERE));
			// Start time 0 hands the session to the runner at once. The failure is reported
			// asynchronously, so the test polls for AS_ERROR.
			client.call(SM, "StartSession", admin, failing, "Default", 0, 0);
			awaitState(client, admin, failing, AS_ERROR);
			// The runner's error message is expected to name ELSEWHERE, where this app was
			// published.
			assertTrue(((PRORequestInfo) client.call(SM, "GetRequestInfo", admin, failing)).errorMessage.contains(ELSEWHERE));
		}
	}
}
