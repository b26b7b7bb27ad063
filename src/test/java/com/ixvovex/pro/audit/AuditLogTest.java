/*
 * Captures the audit logger's lines with an in-memory appender, makes one call after logging on,
 * and checks that exactly two lines carry the admin's ticket hash: the logon and then that call
 * with its output.
 */
package com.ixvovex.pro.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.ServerTestBase;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.logging.LoggingServiceLocal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class AuditLogTest extends ServerTestBase {

	@Test
	void eachCallOfAnAuditedServiceLeavesOneLineNamingServiceAndMethod() throws Exception {
		Logger log = (Logger) LoggerFactory.getLogger(LoggingServiceLocal.class);
		ListAppender<ILoggingEvent> lines = new ListAppender<>();
		// A copy-on-write list, because server threads append to it while the test thread streams
		// over it.
		lines.list = new CopyOnWriteArrayList<>();
		lines.start();
		log.addAppender(lines);
		List<String> audit = List.of();
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			client.call("PROConfigurationService", "GetAdSettings", admin);
			// Polls up to 50 times at 100 ms, about five seconds, because the lines can arrive
			// after the call has returned. The loop stops as soon as two lines match.
			for (int i = 0; i < 50 && audit.size() < 2; i++) {
				Thread.sleep(100);
				audit = lines.list.stream().map(ILoggingEvent::getFormattedMessage).filter(m -> m.contains(admin.ticketHash)).toList();
			}
		} finally {
			// Detached in finally, so the appender stops collecting once this test ends, even when
			// the test fails.
			log.detachAppender(lines);
		}
		assertEquals(2, audit.size(), audit.toString());
		assertTrue(audit.get(0).startsWith("PROAuthenticationService.Login began "), audit.get(0));
		assertTrue(audit.get(1).startsWith("PROConfigurationService.GetAdSettings began ") && audit.get(1).contains(" output {"), audit.get(1));
	}
}
