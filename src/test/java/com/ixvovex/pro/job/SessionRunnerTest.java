/*
 * Drives the job runner through ISessionCommandGateway inside a service execution context. Each
 * test stores a session request with newSession, registers a callback queue for its id before
 * starting it, and reads the reported states with statesUntil until one is finished. The setup
 * publishes a runtime version whose program writes a missing-option error and exits with 2. It
 * then publishes three apps, on the default version, on that version and on a version not
 * published here, and looks up the admin who owns every session. The last test watches
 * JobsService's log and sends a raw maintenance request over JMS.
 */
package com.ixvovex.pro.job;

import static com.ixvovex.pro.data.entities.SessionState.ERROR;
import static com.ixvovex.pro.data.entities.SessionState.FINISHED;
import static com.ixvovex.pro.data.entities.SessionState.PROCESSING;
import static com.ixvovex.pro.data.entities.SessionState.QUEUED;
import static com.ixvovex.pro.data.entities.SessionState.RUNNING;
import static com.ixvovex.pro.data.entities.SessionState.TERMINATED;
import static com.ixvovex.pro.data.entities.SessionState.UNKNOWN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.AppTestBase;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.common.ServiceMethodExecutor;
import com.ixvovex.pro.common.ServiceMethodExecutor.ServiceResultMethod;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.dao.IPROPublishingProjectDao;
import com.ixvovex.pro.data.entities.IxvovexSessionState;
import com.ixvovex.pro.data.entities.MaintenanceJobStates;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.entities.PROSessionRequestInfo;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.job.runner.ISessionCommandGateway;
import com.ixvovex.pro.job.runner.SessionCallbackHandler;
import com.ixvovex.pro.job.runner.SessionStatusInfo;
import com.ixvovex.pro.job.runner.config.JmsTemplateFactory;
import com.ixvovex.pro.job.runner.config.QueuesAndTopics;
import com.ixvovex.pro.job.runner.entities.ListenUri;
import com.ixvovex.pro.job.runner.entities.MaintenanceJobCallback;
import com.ixvovex.pro.job.runner.entities.SessionCallback;
import com.ixvovex.pro.job.runner.entities.StartMaintenanceJobRequest;
import com.ixvovex.pro.job.runner.schedule.JobsService;
import com.ixvovex.pro.job.runner.schedule.MaintenanceJobService;
import com.ixvovex.pro.service.session.SessionService;
import com.ixvovex.pro.service.user.ProjectService;
import com.ixvovex.pro.service.user.UserService;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.support.converter.MessageConverter;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * The on-premise job runner behind SessionStateChangeService, with the session program stand-in
 * of a published IXVOVEX version, and the maintenance job.
 */
class SessionRunnerTest extends AppTestBase {

	/**
	 * The ROOT environment's admin, set once in the setup; newSession makes it the owner of each
	 * session request.
	 */
	private static PROAuthenticationUser user;
	/** app runs the stand-in; failingApp's program exits at once with code 2; unpublishedApp's IXVOVEX version has no folder here. */
	private static PROPublishingProject app, failingApp, unpublishedApp;

	@BeforeAll
	static void publishRuntimeVersionsAndApps() throws Exception {
		try (ArmiClient client = connect()) {
			// The runtime program is a shell script that prints the missing-option line to
			// standard error and exits with 2; failingApp is published against this version, so
			// its starts fail with that text, and the publish result itself must carry no error.
			assertNull(publishRuntime(client, logOnAsAdmin(client), "25.1.2", "Client.zip",
					"#!/bin/sh\necho 'IxvovexPROSession: missing option --x' >&2\nexit 2\n").error);
		}
		app = entity(publish("runner-app", ""));
		failingApp = entity(publish("runner-failing-app", "", "25.1.2"));
		unpublishedApp = entity(publish("runner-unpublished-app", "", ELSEWHERE));
		// Looked up through inContext like every other bean call here, so it runs under the test
		// DNS context.
		user = inContext(() -> bean(UserService.class).getUser("ROOT", "admin"));
	}

	/**
	 * Reloads the stored project entity of a published app by its name and version, since the
	 * gateway calls take entities rather than the ARMI PROProject.
	 */
	private static PROPublishingProject entity(PROProject app) throws Exception {
		return inContext(() -> bean(IPROPublishingProjectDao.class).getProject(app.name, app.version));
	}

	/**
	 * Runs the work through ServiceMethodExecutor for the test DNS and returns its result; a
	 * ServiceException thrown by the work reaches the caller, as the failing-start test relies on.
	 */
	private static <T> T inContext(ServiceResultMethod<T> work) throws Exception {
		return bean(ServiceMethodExecutor.class).execute(DNS, work);
	}

	private static ISessionCommandGateway gateway() {
		return bean(ISessionCommandGateway.class);
	}

	/** A stored session request of the app, as PublishProject and NewSession store one. */
	private static PROSessionRequest newSession(PROPublishingProject project) throws Exception {
		// A random UUID gives each call a fresh id, so callbacks registered per id never mix
		// between tests that share one server.
		PROSessionRequest session = new PROSessionRequest(UUID.randomUUID().toString());
		session.setProject(project.getName());
		session.setProjectVersion(project.getVersion());
		session.setOwner(user);
		session.setLicenseName("Default");
		// The info row shares the request's id; createSessionDirectly stores both, and the request
		// it returns is the one the tests start.
		PROSessionRequestInfo info = new PROSessionRequestInfo();
		info.setId(session.getId());
		return inContext(() -> bean(SessionService.class).createSessionDirectly(session, info));
	}

	/** Every callback of the session, through a listener registered with SessionCallbackHandler. */
	private static BlockingQueue<SessionCallback> callbacks(PROSessionRequest session) {
		BlockingQueue<SessionCallback> callbacks = new LinkedBlockingQueue<>();
		// Every test calls this before the start call, so the first QUEUED callback already has a
		// listener.
		bean(SessionCallbackHandler.class).addListener(session.getId(), callbacks::add);
		return callbacks;
	}

	/** The states reported up to the given end state. */
	private static List<SessionState> statesUntil(BlockingQueue<SessionCallback> callbacks, SessionState end) throws Exception {
		List<SessionState> states = new ArrayList<>();
		// The loop runs at least once and stops on the first state whose isFinished is true; for
		// QUEUED, PROCESSING, RUNNING, FINISHED it stops after the fourth poll.
		while (states.isEmpty() || !states.get(states.size() - 1).isFinished()) {
			// Each poll waits up to 60 seconds; a null means no callback came in time and fails
			// with the states gathered so far.
			SessionCallback callback = callbacks.poll(60, TimeUnit.SECONDS);
			assertNotNull(callback, "no end state after " + states);
			states.add(callback.getState());
		}
		// Only the last state is compared with end here; the callers compare the whole list.
		assertEquals(end, states.get(states.size() - 1), states.toString());
		return states;
	}

	@Test
	void aRestSessionRunsWithAListenUriAndFinishesOnRequest() throws Exception {
		PROSessionRequest session = newSession(app);
		BlockingQueue<SessionCallback> callbacks = callbacks(session);

		// The returned ListenUri gives the port on the local host that the started session serves;
		// a plain GET on its root must answer 200.
		ListenUri uri = inContext(() -> gateway().startRESTSession(user, session, app, -1, "", 0, 60_000));
		HttpURLConnection connection = (HttpURLConnection) URI.create("http://127.0.0.1:" + uri.getPort() + "/").toURL().openConnection();
		assertEquals(200, connection.getResponseCode());

		// sendSessionFinishRequest has no result, so the lambda returns null to fit
		// ServiceResultMethod.
		inContext(() -> {
			gateway().sendSessionFinishRequest(session.getId());
			return null;
		});
		assertEquals(List.of(QUEUED, PROCESSING, RUNNING, FINISHED), statesUntil(callbacks, FINISHED));

		// the runner answers status requests, for a session it does not know with UNKNOWN
		List<SessionStatusInfo> status = inContext(() -> gateway().getSessionStatusInfo(SessionType.REST, List.of(session.getId(), "no-such-session")));
		assertEquals(List.of(FINISHED, UNKNOWN), status.stream().map(SessionStatusInfo::state).toList());
	}

	@Test
	void terminatingARunningSessionEndsIt() throws Exception {
		PROSessionRequest session = newSession(app);
		BlockingQueue<SessionCallback> callbacks = callbacks(session);
		inContext(() -> gateway().startRESTSession(user, session, app, -1, "", 0, 60_000));

		inContext(() -> {
			gateway().sendSessionTerminateRequest(session.getId());
			return null;
		});
		// A terminate request ends the running session with TERMINATED rather than FINISHED.
		assertEquals(List.of(QUEUED, PROCESSING, RUNNING, TERMINATED), statesUntil(callbacks, TERMINATED));
	}

	@Test
	void aProgramThatCannotStartGivesTheErrorState() throws Exception {
		// the program exits before it runs: its error output is the reason
		PROSessionRequest failing = newSession(failingApp);
		BlockingQueue<SessionCallback> callbacks = callbacks(failing);
		// The start call itself throws, its message holding the exit code and the standard error
		// line of the program published in the setup.
		ServiceException e = assertThrows(ServiceException.class,
				() -> inContext(() -> gateway().startRESTSession(user, failing, failingApp, -1, "", 0, 60_000)));
		assertTrue(e.getMessage().contains("Exit code 2: IxvovexPROSession: missing option --x"), e.getMessage());
		// The request still reports QUEUED and PROCESSING before ERROR, since the program was
		// started.
		assertEquals(List.of(QUEUED, PROCESSING, ERROR), statesUntil(callbacks, ERROR));

		// no published version has the program
		PROSessionRequest unpublished = newSession(unpublishedApp);
		callbacks = callbacks(unpublished);
		e = assertThrows(ServiceException.class,
				() -> inContext(() -> gateway().startRESTSession(user, unpublished, unpublishedApp, -1, "", 0, 60_000)));
		assertTrue(e.getMessage().contains("IXVOVEX version " + ELSEWHERE + " is not published"), e.getMessage());
		// Here the start fails before PROCESSING, so only QUEUED and ERROR are reported.
		assertEquals(List.of(QUEUED, ERROR), statesUntil(callbacks, ERROR));
	}

	@Test
	void aVerifySessionThatEndsIsRecordedWithItsEnd() throws Exception {
		// PublishingService.runVerify accepts the app only when the stored state is AS_FINISHED
		PROSessionRequest verified = newSession(app);
		// The stored state is read straight after this call with no waiting, so startVerifySession
		// must return only once the session has ended.
		inContext(() -> {
			gateway().startVerifySession(user, verified, app, 120_000, 180_000);
			return null;
		});
		assertEquals(IxvovexSessionState.AS_FINISHED, inContext(() -> bean(ProjectService.class).getSessionState(verified.getId())).orElseThrow());

		PROSessionRequest failed = newSession(failingApp);
		inContext(() -> {
			gateway().startVerifySession(user, failed, failingApp, 120_000, 180_000);
			return null;
		});
		assertEquals(IxvovexSessionState.AS_ERROR, inContext(() -> bean(ProjectService.class).getSessionState(failed.getId())).orElseThrow());
		// The failed verify keeps the program's error line in the request info's error message.
		assertTrue(inContext(() -> bean(SessionService.class).getSession(failed.getId())).getSessionRequestInfo().getErrorMessage()
				.contains("missing option --x"));
	}

	@Test
	void maintenanceRunsAreAnswered() throws Exception {
		// The account of the test DNS context; its finished maintenance run is found in
		// JobsService's log by this id.
		Long accountId = inContext(() -> ExecutionContextManager.getContext().getAccountId());
		// A ListAppender keeps log events in a list; it records only after start, and the finally
		// detaches it so later tests log as before.
		ListAppender<ILoggingEvent> jobsLog = new ListAppender<>();
		jobsLog.start();
		((Logger) LoggerFactory.getLogger(JobsService.class)).addAppender(jobsLog);
		try {
			// the scheduled run: a request per enabled account, its answer reaches JobsService
			bean(MaintenanceJobService.class).runMaintenanceJobs();
			long deadline = System.currentTimeMillis() + 30_000;
			// Checks every 100 ms for up to 30 seconds for a formatted message ending in "of
			// account <id> finished".
			while (jobsLog.list.stream().noneMatch(event -> event.getFormattedMessage().endsWith("of account " + accountId + " finished"))) {
				assertTrue(System.currentTimeMillis() < deadline, "no answer: " + jobsLog.list);
				Thread.sleep(100);
			}
		} finally {
			((Logger) LoggerFactory.getLogger(JobsService.class)).detachAppender(jobsLog);
		}

		// a request for an account that does not exist is answered with ERROR
		JmsTemplate requests = bean(JmsTemplateFactory.class).jmsTemplate(QueuesAndTopics.MAINTENANCE_JOB_REQUEST_QUEUE.get(), false);
		requests.setReceiveTimeout(30_000);
		MessageConverter converter = bean(MessageConverter.class);
		// The request is written and the reply read with the application's own MessageConverter,
		// so both sides use the same format; the reply must carry back the run key sent.
		MaintenanceJobCallback answer = (MaintenanceJobCallback) converter.fromMessage(
				requests.sendAndReceive(jmsSession -> converter.toMessage(new StartMaintenanceJobRequest(-1L, "run-1"), jmsSession)));
		assertEquals("run-1", answer.getRunKey());
		assertEquals(MaintenanceJobStates.ERROR, answer.getState());
	}
}
