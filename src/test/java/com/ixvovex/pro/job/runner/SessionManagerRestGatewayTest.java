/*
 * Builds the session manager's RestTemplate from SessionManagerClientConfig and adds an
 * interceptor that records each request as method and URI, checks its ticket cookie and answers
 * from a queue of JSON bodies without any network. The template is wired into a
 * SessionManagerRestGateway. Each test queues answers in call order, then compares the recorded
 * requests and the parsed results. A thread-bound execution context for the acme.example host
 * carries the ticket; it is started before each test and ended after it.
 */
package com.ixvovex.pro.job.runner;

import static com.ixvovex.pro.Wiring.wire;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.common.TicketSupport;
import com.ixvovex.pro.common.context.ExecutionContext;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.session.cloud.SessionManagerClientConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestTemplate;

/**
 * The requests that the cloud sends to its session manager, taken from the session manager's own
 * RestTemplate before they leave: the URIs with their paths and queries, the ticket cookie, and the
 * reading of the answers.
 */
class SessionManagerRestGatewayTest {

	/**
	 * The host matches the DNS name of the context, and every recorded URI is expected under this
	 * path.
	 */
	private static final String BASE = "https://acme.example/pro/session-manager/v1/sessions";
	private final List<String> sent = new ArrayList<>();
	/**
	 * Bodies for the next requests, first in, first out.
	 */
	private final Deque<String> answers = new ArrayDeque<>();
	private final PROTicket ticket = new PROTicket();
	private SessionManagerRestGateway gateway;

	@BeforeEach
	void setUp() {
		SessionManagerClientConfig config = new SessionManagerClientConfig();
		RestTemplate rest = config.sessionManagerRestTemplate(config.sessionManagerObjectMapper());
		rest.getInterceptors().add((request, body, execution) -> {
			sent.add(request.getMethod() + " " + request.getURI());
			// The expected cookie is computed at request time, so it includes the ticket hash set
			// after the interceptor is added.
			assertEquals("com.ixvovex.pro.ticket=" + TicketSupport.toBas64Json(ticket), request.getHeaders().getFirst("Cookie"));
			// With no queued answer an empty JSON object is returned, as for the terminate call,
			// which is sent before any answer is queued.
			return answer(answers.isEmpty() ? "{}" : answers.poll());
		});
		gateway = wire(new SessionManagerRestGateway(), "restTemplate", rest);
		ticket.ticketHash = "hash";
		ExecutionContextManager.startContext(ExecutionContext.forDnsName("acme.example", "acme", 1L));
		ExecutionContextManager.getContext().setTicket(ticket);
	}

	@AfterEach
	void endContext() {
		ExecutionContextManager.endContext();
	}

	@Test
	void aSessionIsAddressedByItsNameUnderTheContextsHost() throws Exception {
		gateway.sendSessionTerminateRequest("solve-7f3a", true);
		answers.add("{\"session_events\": [{\"index\": 3, \"kind\": \"progress\"}, {\"index\": 4, \"kind\": \"running\", \"data\": \"up\"}]}");
		answers.add("{\"total\": 0, \"session_events\": []}");
		// The first answer holds a progress event at index 3 and a running event at index 4, so
		// the change is RUNNING with data "up" and next index 5; the 2500 ms wait goes out as 2
		// seconds and the 300 ms wait as 1 second.
		ISessionCommandGateway.LeaseStateChange change = gateway.awaitLeaseStateChange("lease-1", 3, 2500);
		gateway.awaitLeaseStateChange("lease-1", 5, 300);

		assertEquals(List.of("PATCH " + BASE + "/solve-7f3a/terminate",
				"GET " + BASE + "/lease-1/events?kind_in=running,solving,idle,finished,terminated,timedout,crashed&from_index=3&wait_for=2%20seconds",
				"GET " + BASE + "/lease-1/events?kind_in=running,solving,idle,finished,terminated,timedout,crashed&from_index=5&wait_for=1%20seconds"), sent);
		assertEquals(new ISessionCommandGateway.LeaseStateChange(SessionState.RUNNING, "up", 5), change);
	}

	@Test
	void solveSessionsAreListedPageByPageWithTheGivenFiltersInUtcSeconds() throws Exception {
		// The first page holds 100 sessions, as many as the limit, so a second page is asked for
		// at offset 100; it holds one, fewer than the limit, and the listing stops at 101
		// sessions.
		answers.add("{\"sessions\": [" + "{\"name\": \"s\", \"app_name\": \"Plan\"},".repeat(99) + "{\"name\": \"last\"}]}");
		answers.add("{\"sessions\": [{\"name\": \"s101\", \"created_at\": \"2024-01-02 03:04:06\"}]}");
		List<ISessionCommandGateway.SmSolveSessionInfo> sessions = gateway.listSmSolveSessions("My Plan", "1.0",
				Instant.parse("2024-01-02T03:04:05.678Z"));
		// A null app name, an empty version and a null time add no filters, and the empty answer
		// ends the listing after one request.
		gateway.listSmSolveSessions(null, "", null);

		String filters = "&app_name_equal_ci=My%20Plan&app_version_equal_ci=1.0&created_at_greater_than=2024-01-02%2003:04:05";
		assertEquals(List.of("GET " + BASE + "?kind_equal=solve&limit=100&offset=0" + filters,
				"GET " + BASE + "?kind_equal=solve&limit=100&offset=100" + filters,
				"GET " + BASE + "?kind_equal=solve&limit=100&offset=0"), sent);
		assertEquals(101, sessions.size());
		assertEquals("Plan", sessions.get(0).appName());
		assertEquals("2024-01-02 03:04:06", sessions.get(100).createdAt());
	}

	/**
	 * A fixed 200 response with a JSON content type whose body is the given text in UTF-8; close
	 * has nothing to release.
	 */
	private static ClientHttpResponse answer(String json) {
		return new ClientHttpResponse() {
			public HttpStatusCode getStatusCode() {
				return HttpStatus.OK;
			}

			public String getStatusText() {
				return "OK";
			}

			public HttpHeaders getHeaders() {
				HttpHeaders headers = new HttpHeaders();
				headers.setContentType(MediaType.APPLICATION_JSON);
				return headers;
			}

			public InputStream getBody() {
				return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
			}

			public void close() {
			}
		};
	}
}
