/*
 * Checks that solver leases are refused on premises. Creating a lease reports the refusal to its
 * event handler, and releasing a lease makes no handler call at all. The handler is a recorder
 * that puts each callback's arguments into a queue the test reads.
 */
package com.ixvovex.pro.solverlease;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.AppTestBase;
import com.ixvovex.pro.armi.solvers.ISolverLeaseEventHandler;
import com.ixvovex.pro.armi.solvers.LeaseOptions;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SolverLeaseServiceTest extends AppTestBase {

	@Test
	void leasesAreNotSupportedOnPremises() throws Exception {
		BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
		try (ArmiClient client = connect()) {
			client.call("PROSolverLeaseService", "createSolverLease", logOnAsAdmin(client), "data-1", new LeaseOptions(),
					recorder(ISolverLeaseEventHandler.class, calls));
			// The handler's first callback argument carries the refusal text. It is also passed as
			// the assertion message, so a failure prints what came back.
			String message = (String) calls.poll(10, TimeUnit.SECONDS)[0];
			assertTrue(message.contains("Not supported on premise"), message);
			// A failed release is only logged.
			client.call("PROSolverLeaseService", "releaseSolverLease", logOnAsAdmin(client), "lease-1");
			// The create callback was already taken from the queue, so an empty queue shows the
			// release reached the handler not at all.
			assertTrue(calls.isEmpty());
		}
	}
}
