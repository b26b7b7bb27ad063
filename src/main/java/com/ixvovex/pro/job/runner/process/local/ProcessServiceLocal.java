/*
 * Keeps one LocalSession per session id in a concurrent map and moves it through its states from
 * three sides: callers of the public methods, one scheduler thread for launches, timeouts, forced
 * kills and removals, and pooled daemon threads that follow each program's streams and exit. Each
 * LocalSession's monitor guards its state, and callbacks are sent outside that lock. An ended
 * session stays readable through getStatus until its delayed removal.
 */
package com.ixvovex.pro.job.runner.process.local;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.job.runner.entities.ListenUri;
import com.ixvovex.pro.job.runner.entities.SessionCallback;
import com.ixvovex.pro.job.runner.entities.StartSessionRequest;
import com.ixvovex.pro.job.runner.process.ProcessService;
import com.ixvovex.pro.job.runner.process.local.ProcessDecoratorLocal.LocalCommand;
import com.ixvovex.pro.job.runner.service.FailureMessageService;
import com.ixvovex.pro.job.runner.service.SessionCallbackService;

import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Runs each session program as a child process of the server. States reported: QUEUED when the
 * request is taken, PROCESSING once the program is started, RUNNING when it prints the line
 * "RUNNING" (after it listens, if it listens), then FINISHED on exit code 0, TERMINATED or
 * TIMED_OUT when the runner stopped it, ERROR when it could not start or exited with another code
 * before RUNNING, CRASHED when it did so after RUNNING. The message of ERROR and CRASHED holds the
 * end of the program's error output. Finishing a session closes the program's standard input.
 * Priorities are not used: every session starts at its scheduled time.
 */
public class ProcessServiceLocal implements ProcessService {

	static final String RUNNING_LINE = "RUNNING";
	/**
	 * Time a stopped program gets after the polite destroy before it is killed forcibly.
	 */
	private static final long KILL_DELAY_MS = 10_000;
	private static final long FORGET_DELAY_MS = 600_000;
	private static final int ERROR_LINES = 5;

	@InjectLogger
	private Logger logger;

	@Inject
	private ProcessDecoratorLocal processDecorator;

	@Inject
	private ProcessRunner processRunner;

	@Inject
	private SessionCallbackService sessionCallbackService;

	@Inject
	private FailureMessageService failureMessageService;

	private final Map<String, LocalSession> sessions = new ConcurrentHashMap<>();
	/**
	 * One thread runs every scheduled launch, timeout, forced kill and removal, so a slow launch
	 * delays the others.
	 */
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(daemonThreads("session-scheduler"));
	private final ExecutorService readers = Executors.newCachedThreadPool(daemonThreads("session-output"));

	@Override
	public void start(StartSessionRequest request) {
		LocalSession session = new LocalSession(request);
		// merge keeps an existing session that is still active and otherwise puts the new one in,
		// so a repeated start only reports the current state again, while a start after an ended
		// run begins afresh.
		LocalSession current = sessions.merge(request.getSessionId(), session,
				(existing, fresh) -> existing.isActive() ? existing : fresh);
		report(current);
		if (current != session) {
			logger.info("Session {} is already active", request.getSessionId());
			return;
		}
		// For example, a scheduledAt 30 seconds ago gives a delay of -30000, which is clamped to
		// 0, so the launch runs at once; null also means at once.
		long delay = request.getScheduledAt() == null ? 0 : request.getScheduledAt().getTime() - System.currentTimeMillis();
		scheduler.schedule(() -> launch(session), Math.max(0, delay), TimeUnit.MILLISECONDS);
	}

	@Override
	public void terminate(String sessionId) {
		LocalSession session = sessions.get(sessionId);
		if (session == null) {
			logger.info("Cannot terminate unknown session {}", sessionId);
			return;
		}
		stop(session, SessionState.TERMINATED);
	}

	@Override
	public void finish(String sessionId) {
		LocalSession session = sessions.get(sessionId);
		if (session == null) {
			logger.info("Cannot finish unknown session {}", sessionId);
			return;
		}
		Process process;
		synchronized (session) {
			if (!session.isActive()) {
				return;
			}
			// A queued session has no program yet, so it ends here, and the pending launch later
			// sees a state other than QUEUED and does nothing.
			if (session.process == null) {
				session.state = SessionState.FINISHED;
			}
			process = session.process;
		}
		if (process == null) {
			report(session);
			return;
		}
		try {
			// Closing standard input is the finish signal; follow then picks up the exit and
			// derives and reports the final state from the exit code.
			process.getOutputStream().close();
		} catch (IOException e) {
			logger.warn("Could not ask session {} to finish: {}", sessionId, e.getMessage());
		}
	}

	@Override
	public SessionCallback getStatus(String sessionId) {
		LocalSession session = sessions.get(sessionId);
		return session == null ? null : session.toCallback();
	}

	@PreDestroy
	public void stopAll() {
		sessions.values().forEach(session -> stop(session, SessionState.TERMINATED));
	}

	private void launch(LocalSession session) {
		StartSessionRequest request = session.request;
		try {
			LocalCommand command = processDecorator.decorate(request);
			synchronized (session) {
				// It may have been terminated or finished while it was queued.
				if (session.state != SessionState.QUEUED) {
					return;
				}
				// Starting inside the lock means a concurrent stop or finish either sees no
				// process and ends the queued session, or sees the process and stops it.
				session.process = processRunner.start(command.command(), command.workingDirectory());
				session.listenUri = command.listenUri();
				session.state = SessionState.PROCESSING;
			}
		} catch (Exception e) {
			String message = "Could not start the session program: " + e.getMessage();
			synchronized (session) {
				if (session.state != SessionState.QUEUED) {
					return;
				}
				session.state = SessionState.ERROR;
				session.message = message;
			}
			// A failure to start goes out through the failure service rather than report, so the
			// removal is scheduled here directly.
			failureMessageService.sendFailure(request.getSessionId(), request.getAccountId(), request.getSessionType(), message);
			forgetLater(session);
			return;
		}
		logger.info("Started session {} ({})", request.getSessionId(), request.getSessionType());
		report(session);

		// A timeout of 0 or -1 sets no timer; a timer that fires after the program ended finds the
		// session inactive and does nothing.
		if (request.getTimeout() > 0) {
			scheduler.schedule(() -> stop(session, SessionState.TIMED_OUT), request.getTimeout(), TimeUnit.MILLISECONDS);
		}
		Process process = session.process;
		// The error stream is drained on its own thread so that the program does not block on a
		// full pipe while standard output is being read.
		Future<String> errorOutput = readers.submit(() -> readErrorOutput(request.getSessionId(), process));
		readers.execute(() -> follow(session, process, errorOutput));
	}

	private void follow(LocalSession session, Process process, Future<String> errorOutput) {
		String sessionId = session.request.getSessionId();
		try {
			try (BufferedReader output = process.inputReader()) {
				String line;
				while ((line = output.readLine()) != null) {
					// becomeRunning succeeds only from PROCESSING, so a second RUNNING line is
					// just logged and no duplicate callback is sent.
					if (RUNNING_LINE.equals(line.trim()) && session.becomeRunning()) {
						report(session);
					} else {
						logger.debug("Session {}: {}", sessionId, line);
					}
				}
			}
			// Standard output reaching its end means the program closed it; waitFor then gets the
			// exit code, and get waits for the error reader to finish.
			int exitCode = process.waitFor();
			String errors = errorOutput.get();
			synchronized (session) {
				// A stop requested by the runner wins, so a stopped program reports TERMINATED or
				// TIMED_OUT whatever its exit code.
				if (session.stopState != null) {
					session.state = session.stopState;
				} else if (exitCode == 0) {
					session.state = SessionState.FINISHED;
				} else {
					session.state = session.state == SessionState.RUNNING ? SessionState.CRASHED : SessionState.ERROR;
					session.message = "Exit code " + exitCode + (errors.isEmpty() ? "" : ": " + errors);
				}
			}
			logger.info("Session {} ended with exit code {}", sessionId, exitCode);
			report(session);
		} catch (Exception e) {
			logger.error("Lost track of session " + sessionId, e);
		}
	}

	/**
	 * Returns the last lines of the program's error output.
	 */
	private String readErrorOutput(String sessionId, Process process) throws IOException {
		LinkedList<String> lastLines = new LinkedList<>();
		try (BufferedReader errors = process.errorReader()) {
			String line;
			while ((line = errors.readLine()) != null) {
				logger.info("Session {} error output: {}", sessionId, line);
				lastLines.add(line);
				// For example, eight error lines leave lines four to eight, joined with newlines.
				if (lastLines.size() > ERROR_LINES) {
					lastLines.removeFirst();
				}
			}
		}
		return String.join("\n", lastLines);
	}

	private void stop(LocalSession session, SessionState state) {
		Process process;
		synchronized (session) {
			if (!session.isActive()) {
				return;
			}
			// Without a process the new state is final at once; with one, the state is only noted,
			// and follow applies it when the program exits.
			if (session.process == null) {
				session.state = state;
			} else {
				session.stopState = state;
			}
			process = session.process;
		}
		if (process == null) {
			report(session);
			return;
		}
		logger.info("Stopping session {} ({})", session.request.getSessionId(), state);
		process.destroy();
		scheduler.schedule(process::destroyForcibly, KILL_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	private void report(LocalSession session) {
		SessionCallback callback = session.toCallback();
		try {
			sessionCallbackService.send(callback);
		} catch (RuntimeException e) {
			logger.error("Could not send " + callback, e);
		}
		// Reporting a finished state is what schedules the removal of the session from the map.
		if (callback.getState().isFinished()) {
			forgetLater(session);
		}
	}

	/**
	 * An ended session is still reported by getStatus for a while.
	 */
	private void forgetLater(LocalSession session) {
		// Removing by key and value leaves a newer session under the same id in place if a later
		// start replaced this one.
		scheduler.schedule(() -> sessions.remove(session.request.getSessionId(), session), FORGET_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	private static ThreadFactory daemonThreads(String name) {
		return runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		};
	}

	/**
	 * Mutable state of one run; its state fields change under this object's monitor, which the
	 * synchronized methods and the service's synchronized blocks share.
	 */
	private static final class LocalSession {
		private final StartSessionRequest request;
		private SessionState state = SessionState.QUEUED;
		private Process process;
		private ListenUri listenUri;
		/**
		 * The state that terminate or a timeout requested while the program runs; it is applied
		 * when the program exits.
		 */
		private SessionState stopState;
		private String message;

		private LocalSession(StartSessionRequest request) {
			this.request = request;
		}

		private synchronized boolean isActive() {
			return !state.isFinished();
		}

		private synchronized boolean becomeRunning() {
			if (state != SessionState.PROCESSING) {
				return false;
			}
			state = SessionState.RUNNING;
			return true;
		}

		private synchronized SessionCallback toCallback() {
			SessionCallback callback = new SessionCallback();
			callback.setSessionId(request.getSessionId());
			callback.setClientId(request.getAccountId());
			callback.setSessionType(request.getSessionType());
			callback.setState(state);
			callback.setListenUri(listenUri);
			callback.setMessage(message);
			return callback;
		}
	}
}
