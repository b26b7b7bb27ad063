/*
 * Checks that session telemetry sent to the metering service reaches the database only once the
 * enableStoring configuration parameter is on. The test sends the same telemetry twice under the
 * admin ticket, changing only its id. Between the two calls it sets the parameter in SQL and
 * refreshes the cache for the DNS tenant. It then expects exactly one joined run and metrics row,
 * the one sent second.
 */
package com.ixvovex.pro.metering;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.ServerTestBase;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.metering.Activity;
import com.ixvovex.pro.armi.metering.SessionActivity;
import com.ixvovex.pro.job.runner.cache.CacheService;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

class MeteringServiceTest extends ServerTestBase {

	@Test
	void telemetryIsStoredOnlyWhileStoringIsEnabled() throws Exception {
		// The data source bean of the running server context, so the query at the end reads the
		// same database the service writes to.
		JdbcTemplate jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
		SessionActivity telemetry = new SessionActivity();
		telemetry.characteristics.type = "rest";
		telemetry.activities.add(new Activity());
		telemetry.activities.get(0).name = "solve";
		telemetry.activities.get(0).peakMemory = 2048;
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			telemetry.characteristics.id = "run-off";
			client.call("PROMeteringService", "onTelemetry", admin, telemetry);
			// Changing the row is followed by a cache refresh for the DNS tenant, and only the
			// telemetry sent after both is expected in the database.
			jdbc.update("UPDATE configuration_parameters SET value = '1' WHERE name = 'enableStoring'");
			bean(CacheService.class).refreshCache(DNS);
			telemetry.characteristics.id = "run-on";
			client.call("PROMeteringService", "onTelemetry", admin, telemetry);
		}
		// Exactly one row is expected: run-off must be absent, and run-on carries the admin user,
		// the rest type and the solve metric with 2048 read back as a Long.
		assertEquals(List.of(Map.of("id", "run-on", "username", "admin", "session_type", "rest", "name", "solve", "peak_memory", 2048L)),
				jdbc.queryForList("SELECT r.id, r.username, r.session_type, m.name, m.peak_memory FROM co_tool.session_run r"
						+ " JOIN co_tool.session_run_metrics m ON m.session_run_id = r.id WHERE r.id LIKE 'run-%'"));
	}
}
