package com.ixvovex.pro.launcher;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.launcher.DataSessionDetails;
import com.ixvovex.pro.armi.launcher.LaunchAppRequest;
import com.ixvovex.pro.armi.launcher.LaunchDesktopAppResponse;

public interface AppLauncherService {
	/**
	 * Reserves a seat for a desktop app.
	 *
	 * @param request the request
	 * @return the response with the seat id
	 * @throws TimeOutException the time out exception
	 */
	LaunchDesktopAppResponse launchDesktopApp(LaunchAppRequest request) throws TimeOutException, UserException;

	/**
	 * Reserves a seat and launches a data session for a WebUI app.
	 *
	 * @param request the request
	 * @return the data session id
	 * @throws TimeOutException the time out exception
	 */
	String launchWebUiApp(LaunchAppRequest request) throws TimeOutException, UserException;

	/**
	 * Marks the seat with the given key as claimed and returns the key; fails when the seat
	 * belongs to another user or environment.
	 */
	String claimSeat(PROTicket ticket, String key) throws UserException;

	/**
	 * Releases the seat with the given key if no client is still connected to it.
	 *
	 * @param ticket the ticket
	 * @param key    the seat id
	 * @throws UserException
	 * @throws TimeOutException
	 */
	void releaseSeat(PROTicket ticket, String key) throws UserException, TimeOutException;

	/**
	 * Deletes a seat that has not been claimed yet. Requires admin rights.
	 *
	 * @param ticket
	 * @param key
	 * @throws UserException
	 */
	int deleteReservedSeat(PROTicket ticket, String key) throws UserException;

	/**
	 * Returns host and port of the data session with the given id; an unknown id gives a
	 * PROMSG_DAO_OBJECTNEXIST error.
	 */
	DataSessionDetails getDataSessionDetails(String id) throws UserException;
}
