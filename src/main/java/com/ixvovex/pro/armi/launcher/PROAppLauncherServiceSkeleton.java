/*
 * Declares the operations a launcher server must implement, with each body supplied by a subclass.
 * The seat methods take a PROTicket and a seat id. ReleaseSeat and LaunchWebUiApp declare no
 * checked exceptions.
 */
package com.ixvovex.pro.armi.launcher;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;

/** Server side of the remote service registered as "PROAppLauncherService". */
public abstract class PROAppLauncherServiceSkeleton extends Skeleton {
	public abstract LaunchDesktopAppResponse LaunchDesktopApp(LaunchAppRequest request) throws TimeOutException, UserException;

	public abstract String ClaimSeat(PROTicket ticket, String seatId) throws TimeOutException, UserException;

	public abstract void ReleaseSeat(PROTicket ticket, String seatId);

	public abstract int DeleteReservedSeat(PROTicket ticket, String seatId) throws TimeOutException, UserException;

	public abstract DataSessionDetails GetDataSessionDetails(PROTicket ticket, String seatId) throws TimeOutException, UserException;

	/**
	 * Returns nothing. The signature's only way to report an outcome is the callback's onSuccess
	 * or onError.
	 */
	public abstract void LaunchWebUiApp(LaunchAppRequest request, ILaunchWebUiAppCallback callback);
}
