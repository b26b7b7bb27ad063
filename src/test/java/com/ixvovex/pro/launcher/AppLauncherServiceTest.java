/*
 * Launches a published app and runs the seat calls of the launcher and seat services over ARMI
 * while the licence server refuses, so launches and seat listings end with
 * PROMSG_UNEXPECTEDNERROR. Rights checks and the calls that do not reach the licence server still
 * answer as usual. Callers without rights are refused with their own messages before any
 * reservation.
 */
package com.ixvovex.pro.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.AppTestBase;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.launcher.ILaunchWebUiAppCallback;
import com.ixvovex.pro.armi.launcher.LaunchAppRequest;
import com.ixvovex.pro.data.dao.PROSeatDao;
import com.ixvovex.pro.data.entities.PROSeat;
import com.ixvovex.pro.data.entities.PROSeatState;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AppLauncherServiceTest extends AppTestBase {

	private static final String SERVICE = "PROAppLauncherService";

	@Test
	void launchesReserveSeatsOnlyThroughTheLicenceServer() throws Exception {
		publish("LaunchApp", "100ffffff04");
		// The seat ids present before the launches, so a seat left by them for admin can be told
		// apart.
		List<String> seats = bean(PROSeatDao.class).getAll().stream().map(PROSeat::getId).toList();
		BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
		try (ArmiClient client = connect()) {
			LaunchAppRequest request = request(logOnAsAdmin(client));
			// A reservation reconciles the seats with the licence server first, whose refusal ends the launch.
			assertRefused(Message.PROMSG_UNEXPECTEDNERROR, () -> client.call(SERVICE, "LaunchDesktopApp", request));
			// The WebUI launch reports its failure through the callback instead of a refusal; the
			// first recorded argument is the message code.
			client.call(SERVICE, "LaunchWebUiApp", request, recorder(ILaunchWebUiAppCallback.class, calls));
			assertEquals(Message.PROMSG_UNEXPECTEDNERROR.getCode(), calls.poll(10, TimeUnit.SECONDS)[0]);
			// No new seat of admin is left behind by the failed launches.
			assertTrue(bean(PROSeatDao.class).getAll().stream().noneMatch(seat -> "admin".equals(seat.getUsername()) && !seats.contains(seat.getId())));
			// Without the execute right the launch is refused before the licence server is asked.
			LaunchAppRequest readOnly = request(logOnAsNewUser(client, "launchuser"));
			assertRefused(Message.PROMSG_PROP_NOAUTHEXECAPP, () -> client.call(SERVICE, "LaunchDesktopApp", readOnly));
		}
	}

	@Test
	void seatJobsGoOnWithoutTheLicenceServerWhereTheCodeDoes() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			PROTicket user = logOnAsNewUser(client, "seatuser");
			// An unknown seat key is claimed as an external seat.
			assertEquals("outside", client.call(SERVICE, "ClaimSeat", admin, "outside"));
			PROSeat seat = bean(PROSeatDao.class).getAll().stream().filter(s -> "outside".equals(s.getUsername())).findAny().orElseThrow();
			assertEquals(PROSeatState.CLAIMED, seat.getState());
			// A claimed seat is not deleted; a release asks the licence server and fails silently.
			assertEquals(0, client.call(SERVICE, "DeleteReservedSeat", admin, seat.getId()));
			client.call(SERVICE, "ReleaseSeat", admin, seat.getId());
			assertEquals(PROSeatState.CLAIMED, bean(PROSeatDao.class).find(seat.getId()).getState());
			// An unknown seat id and an unknown data session id are refused as not existing, and a
			// user without rights gets no access.
			assertRefused(Message.PROMSG_DAO_OBJECTNEXIST, () -> client.call(SERVICE, "DeleteReservedSeat", admin, "no-such-seat"));
			assertRefused(Message.PROMSG_ACTION_NO_ACCESS, () -> client.call(SERVICE, "DeleteReservedSeat", user, seat.getId()));
			assertRefused(Message.PROMSG_DAO_OBJECTNEXIST, () -> client.call(SERVICE, "GetDataSessionDetails", admin, "no-such-session"));
			// The list reconciles with the licence server first; the capacity is the account's.
			assertRefused(Message.PROMSG_UNEXPECTEDNERROR, () -> client.call("SeatService", "AllSeats", admin));
			// The answer is the account's capacity, 10 in this setup, and the plain user may not
			// read it.
			assertEquals(10, client.call("SeatService", "SeatsCapacity", admin));
			assertRefused(Message.PROMSG_ACTION_NO_ACCESS, () -> client.call("SeatService", "SeatsCapacity", user));
		}
	}

	/**
	 * A launch request for LaunchApp 1.0 from a fixed device; only the ticket differs between the
	 * callers.
	 */
	private static LaunchAppRequest request(PROTicket ticket) {
		LaunchAppRequest request = new LaunchAppRequest();
		request.ticket = ticket;
		request.appName = "LaunchApp";
		request.appVersion = "1.0";
		request.deviceId = "device-1";
		return request;
	}
}
