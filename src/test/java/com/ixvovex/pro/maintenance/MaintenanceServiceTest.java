/*
 * Starts two data sessions of one app, gives the first a seat and terminates the second, waiting
 * for the runner to report it finished, then runs the scheduled maintenance jobs. It waits for the
 * running session's seat to become CLAIMED and checks that both data session rows are kept. A
 * direct maintenance request for account -1 must end in ERROR.
 */
package com.ixvovex.pro.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.AppTestBase;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.data.dao.DataSessionDao;
import com.ixvovex.pro.data.dao.PROSeatDao;
import com.ixvovex.pro.data.entities.MaintenanceJobStates;
import com.ixvovex.pro.data.entities.PROSeatState;
import com.ixvovex.pro.job.runner.entities.StartMaintenanceJobRequest;
import com.ixvovex.pro.job.runner.process.ProcessService;
import com.ixvovex.pro.job.runner.schedule.MaintenanceJobService;
import com.ixvovex.pro.launcher.SeatService;

import org.junit.jupiter.api.Test;

class MaintenanceServiceTest extends AppTestBase {

	@Test
	void maintenanceReconcilesDataSessionsWithTheRunner() throws Exception {
		PROProject app = publish("MaintApp", "");
		String running = startDataSession(app, "maint-running");
		String ended = startDataSession(app, "maint-ended");
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			// The seat is created under the running session's name, which the later
			// PROSeatDao.find uses as the seat id.
			bean(SeatService.class).createProSeat(admin, "device", "maint-running");
			// TerminateSession takes the stored row id, so the row is looked up by the hash that
			// startDataSession returned.
			String endedId = bean(DataSessionDao.class).getByDataSessionHash(ended).orElseThrow().getId();
			client.call("PRODataSessionService", "TerminateSession", admin, endedId);
			// Checks the process state every 100 ms, at most 100 times, and goes on without
			// failing if it never finishes.
			for (int i = 0; i < 100 && !bean(ProcessService.class).getStatus(ended).getState().isFinished(); i++) {
				Thread.sleep(100);
			}
		}

		// The scheduled job asks for a run of each account; the running session's seat gets claimed, and
		// the ended session's seat release asks the licence server, whose refusal keeps that row.
		bean(MaintenanceJobService.class).runMaintenanceJobs();
		// The same bounded wait for the maintenance run; the assertion after it fails if the seat
		// is still not claimed.
		for (int i = 0; i < 100 && bean(PROSeatDao.class).find("maint-running").getState() != PROSeatState.CLAIMED; i++) {
			Thread.sleep(100);
		}
		assertEquals(PROSeatState.CLAIMED, bean(PROSeatDao.class).find("maint-running").getState());
		assertTrue(bean(DataSessionDao.class).getByDataSessionHash(ended).isPresent());
		assertTrue(bean(DataSessionDao.class).getByDataSessionHash(running).isPresent());
		assertEquals(MaintenanceJobStates.ERROR, bean(MaintenanceService.class).handleStartMaintenanceJobRequest(new StartMaintenanceJobRequest(-1L, "run")).getState());
	}
}
