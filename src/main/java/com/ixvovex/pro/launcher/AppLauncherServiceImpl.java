/*
 * Manages seats, which are reservations per user and device taken by app launches, and the data
 * sessions started for web apps. A launch checks the caller's permissions on the published project
 * and runs a SeatService reconciliation. It then reuses the seat held by the same device, username
 * and environment, or creates one while the stored seat count is below capacity. A seat moves from
 * reserved to claimed and is deleted on release only when no connected license-server client has a
 * username equal to the seat id. The ticket-based methods also require that the seat belongs to
 * the ticket's user and environment.
 */
package com.ixvovex.pro.launcher;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.launcher.DataSessionDetails;
import com.ixvovex.pro.armi.launcher.LaunchAppRequest;
import com.ixvovex.pro.armi.launcher.LaunchDesktopAppResponse;
import com.ixvovex.pro.authentication.AuthenticationService;
import com.ixvovex.pro.authentication.PermissionService;
import com.ixvovex.pro.data.dao.DataSessionDao;
import com.ixvovex.pro.data.dao.IPROAuthenticationUserDao;
import com.ixvovex.pro.data.dao.IPROPublishingProjectDao;
import com.ixvovex.pro.data.dao.PROSeatDao;
import com.ixvovex.pro.data.entities.DataSession;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.PROSeat;
import com.ixvovex.pro.data.entities.PROSeatState;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.dataSession.DataSessionDto;
import com.ixvovex.pro.dataSession.DataSessionManagerService;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.job.SessionIdHelper;
import com.ixvovex.pro.license.ConnectedClient;
import com.ixvovex.pro.license.LicenseServerService;
import com.ixvovex.pro.service.publishing.IIxvovexVersionHelper;

import jakarta.inject.Inject;

import java.time.Clock;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class AppLauncherServiceImpl extends LifecycleBeanWithMessageSupport implements AppLauncherService, SeatManager {

	@Inject
	private PROSeatDao proSeatDao;

	@Inject
	private AuthenticationService authenticationService;

	@Inject
	private LicenseServerService licenseServerService;

	@Inject
	private IPROPublishingProjectDao publishingProjectDao;

	@Inject
	private DataSessionManagerService dataSessionManagerService;

	@Inject
	private DataSessionDao dataSessionDao;

	@Inject
	private IPROAuthenticationUserDao userDao;

	@Inject
	private SeatService seatService;

	@Inject
	private IIxvovexVersionHelper ixvovexVersionHelper;

	@Inject
	private PermissionService permissionService;

	@Override
	@Transactional(rollbackFor = { UserException.class, TimeOutException.class })
	public LaunchDesktopAppResponse launchDesktopApp(LaunchAppRequest request) throws TimeOutException, UserException {
		PROSeat newSeat = reserveSeat(request.ticket, request.deviceId, request.appName, request.appVersion);
		logger.debug("Got seat {}", newSeat);
		LaunchDesktopAppResponse response = new LaunchDesktopAppResponse();
		// Only the seat id goes back to the desktop client; a reused seat returns its existing id.
		response.seat = newSeat.getId();
		return response;
	}

	/**
	 * rollbackFor covers the checked UserException and TimeOutException, so those failures roll
	 * the transaction back instead of committing it.
	 */
	@Override
	@Transactional(rollbackFor = { UserException.class, TimeOutException.class })
	public String launchWebUiApp(LaunchAppRequest request) throws TimeOutException, UserException {
		try {
			// Project and user are loaded before any seat work, so a DAO failure here becomes a
			// service exception without touching seats.
			PROPublishingProject project = publishingProjectDao.getProject(request.appName, request.appVersion);
			PROAuthenticationUser user = userDao.getUser(request.ticket.user.entity);

			PROSeat newSeat = reserveSeat(request.ticket, request.deviceId, project);
			logger.debug("Got seat {}", newSeat);

			// The session id comes from app name, version, device and ticket, and the seat id goes
			// into the DTO to link the new session to its seat.
			String sessionId = SessionIdHelper.calculateDataSessionId(request.appName, request.appVersion, request.deviceId, request.ticket);
			DataSession dataSession = dataSessionManagerService.launchDataSession(
					new DataSessionDto(sessionId, project, user, request.deviceId, newSeat.getId())
					);
			return dataSession.getId();
		} catch (DaoException e) {
			throw createServiceException(e);
		}
	}

	@Override
	@Transactional(rollbackFor = UserException.class)
	public String claimSeat(PROTicket ticket, String key) throws UserException {
		logger.info("Claiming seat {}.", key);
		// An unknown key yields null, which the private claimSeat handles by creating an external
		// seat; a seat owned by another user raises PROMSG_SEAT_WRONG_USER instead.
		PROSeat seat = getAndCheckSeat(ticket, key);
		claimSeat(key, seat);
		return key;
	}

	@Override
	public void claimSeat(String key) {
		logger.info("Claiming seat {}.", key);
		PROSeat seat = getSeat(key);
		claimSeat(key, seat);
	}

	private PROSeat getSeat(String initialKey) {
		// defaultString turns a null key into an empty string before the DAO lookup.
		String key = StringUtils.defaultString(initialKey);
		try {
			return proSeatDao.find(key);
		} catch (DaoException e) {
			// Any DAO error is logged and reported as null, so callers treat every lookup failure
			// as a missing seat.
			logger.warn("Could not find seat: {}: {}", key, e.getMessageObject().getDescription());
			return null;
		}
	}

	private void claimSeat(String key, PROSeat seat) {
		// No record means an external seat is created with the current time in milliseconds; an
		// already claimed seat is left untouched; otherwise the state becomes CLAIMED and is
		// saved.
		if (seat == null) {
			logger.warn("Could not find seat with id {} (probably because it has been removed)", key);
			seatService.createExternalSeat(key, Clock.systemDefaultZone().millis());
		} else if (seat.getState().isClaimed()) {
			logger.warn("Trying to claim already claimed seat {}", key);
		} else {
			seat.setState(PROSeatState.CLAIMED);
			proSeatDao.update(seat);
		}
	}

	@Override
	public void releaseSeat(String key) throws UserException, TimeOutException {
		// a seat is only released when no connected client uses it anymore
		List<ConnectedClient> connected = licenseServerService.getConnectedToClientProfile();
		// The seat id is compared with each connected client's username: seat abc stays reserved
		// while any client reports username abc.
		boolean isConnected = connected.stream().anyMatch(connectedClient -> connectedClient.getUsername().equals(key));
		if (isConnected) {
			logger.info("Seat {} is still connected, not releasing it", key);
			return;
		} else {
			logger.info("Seat {} is not connected, releasing it", key);
		}
		
		PROSeat seat = getSeat(key);
		if (seat == null) {
			logger.warn("Could not find seat with id {} (probably because it has been removed)", key);
			return;
		} else {
			proSeatDao.delete(key);
		}
	}

	@Override
	@Transactional(rollbackFor = { UserException.class, TimeOutException.class })
	public void releaseSeat(PROTicket ticket, String key) throws UserException, TimeOutException {
		logger.info("Releasing seat {}.", key);
		// The ownership check runs before the connection check in releaseSeat(key), so a wrong
		// user is rejected even while the seat is in use.
		PROSeat seat = getAndCheckSeat(ticket, key);
		if (seat == null) {
			logger.warn("Could not find seat with id {} (probably because it has been removed)", key);
			return;
		} else {
			logger.info("Found seat with id {} with state {}", seat.getId(), seat.getState());
			releaseSeat(key);
		}

	}

	@Override
	@Transactional(rollbackFor = UserException.class, propagation = Propagation.REQUIRES_NEW)
	public int deleteReservedSeat(PROTicket ticket, String initialKey) throws UserException {
		// Admin rights in any environment suffice, and the check comes before any seat lookup.
		if (!authenticationService.isAdminInSomeEnvironment(ticket)) {
			throw new UserException(MessageSupport.Message.PROMSG_ACTION_NO_ACCESS.getCode(),
					messageSource.getMessage(MessageSupport.Message.PROMSG_ACTION_NO_ACCESS.getDescription()));
		}
		int result = 0;
		String key = StringUtils.defaultString(initialKey);
		logger.info("Deleting seat {}.", key);
		try {
			PROSeat seat = proSeatDao.find(key);
			// Only seats not yet claimed are deleted; a claimed seat is just logged and kept.
			if (seat.getState().isClaimed()) {
				logger.warn("Trying to delete already claimed seat {}", key);
			} else {
				logger.info("Deleting reserved seat {}", key);
				proSeatDao.delete(seat.getId());
			}
		} catch (DaoException e) {
			wrapDaoException(e);
		}
		return result;
	}

	@Override
	@Transactional(readOnly = true)
	public DataSessionDetails getDataSessionDetails(String id) throws UserException {
		try {
			DataSession dataSession = dataSessionDao.find(id);
			DataSessionDetails result = new DataSessionDetails();
			result.host = dataSession.getHost();
			result.port = dataSession.getPort();
			return result;
		} catch (DaoException dex) {
			// Only the not-exists DAO code becomes an ExpectedUserException carrying that same
			// code; other DAO errors go through createServiceException.
			if (dex.getErrorCode() == MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode()) {
				throw new ExpectedUserException(MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode(),
						"Session with id '" + id + "' doest not exist");
			}
			throw createServiceException(dex);
		}
	}

	// Reserve a seat for the ticket's user on the device. An existing seat of the same user
	// and device is returned; a new one is only created while seats are available.
	private PROSeat reserveSeat(PROTicket ticket, String deviceId, String appName, String appVersion) throws UserException, TimeOutException {
		try {
			PROPublishingProject project = publishingProjectDao.getProject(appName, appVersion);
			return reserveSeat(ticket, deviceId, project);
		} catch (DaoException e) {
			throw createServiceException(e);
		}
	}

	private PROSeat reserveSeat(PROTicket ticket, String deviceId, PROPublishingProject project) throws UserException, TimeOutException, DaoException {
		checkPermissions(ticket, project);
		// Reconciliation runs first, so the existing-seat lookup and the capacity count below both
		// see its outcome.
		seatService.doReconciliation();
		String seatId = SessionIdHelper.calculateSeatId(deviceId, ticket);
		// Reuse is matched on device, username and environment rather than the computed seatId,
		// and a reused seat is never counted against capacity.
		Optional<PROSeat> proSeat = proSeatDao.getByDeviceAndUser(deviceId, ticket.user.username, ticket.user.environment);
		if (proSeat.isPresent()) {
			PROSeat result = proSeat.get();
			logger.info("Found existing seat {}", result);
			return result;
		}
		logger.info("Seat not found, creating a new one");
		long occupied = proSeatDao.countAll(Collections.emptyMap());
		long capacity = seatService.seatsCapacity();
		logger.info("Capacity is {}, occupied  seats number is {}", capacity, occupied);
		// With a capacity of 10, nine stored seats still allow a new one, while ten make the
		// launch fail with PROMSG_SEAT_NOTAVAILABLE.
		boolean couldReserve = occupied < capacity;
		if (couldReserve) {
			logger.debug("Project uses IXVOVEX version 4.4 or later, creating a seat...");
			// The seat id computed from device and ticket is handed to SeatService, which creates
			// and returns the seat.
			return seatService.createProSeat(ticket, deviceId, seatId);
		} else {
			logger.warn("There are no free seats available");
			throw new ServiceException(MessageSupport.Message.PROMSG_SEAT_NOTAVAILABLE.getCode(),
					messageSource.getMessage(MessageSupport.Message.PROMSG_SEAT_NOTAVAILABLE));
		}
	}

	private void checkPermissions(PROTicket ticket, PROPublishingProject project) throws ExpectedUserException {
		// Each check can throw ExpectedUserException, which stops the launch before reconciliation
		// or any seat change.
		permissionService.checkPermission(4, project, ticket);
		permissionService.checkPermission(16, project, ticket);
	}

	private PROSeat getAndCheckSeat(PROTicket ticket, String initialKey) throws ServiceException {
		PROSeat seat = getSeat(initialKey);
		if (seat == null) {
			return null;
		}
		String ticketUsername = ticket.user.username;
		String ticketEnvironment = ticket.user.environment;
		String seatUsername = seat.getUsername();
		String seatEnvironment = seat.getEnvironment();
		// A seat lacking username or environment is only logged and still returned, so it passes
		// the ownership check.
		if (seatUsername == null || seatEnvironment == null) {
			logger.warn("Username and/or environment for seat {} are empty", seat);
		} else if (!ticketUsername.equals(seatUsername) || !ticketEnvironment.equals(seatEnvironment)) {
			logger.warn("Ticket username: {}, ticket environment: {}, seat: {}", ticketUsername, ticketEnvironment, seat);
			throw new ServiceException(MessageSupport.Message.PROMSG_SEAT_WRONG_USER.getCode(),
					messageSource.getMessage(MessageSupport.Message.PROMSG_SEAT_WRONG_USER));
		}
		return seat;
	}

	/**
	 * Uses the highest lifecycle phase, the same value the key-value beans return.
	 */
	public int getPhase() {
		return Integer.MAX_VALUE;
	}

}
