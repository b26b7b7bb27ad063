/*
 * Declares how REST sessions are launched, looked up, terminated and checked, plus the
 * CanLaunchTask and CanReadTask permission checks on a project. The caller supplies sessionID at
 * launch, and the same kind of id is later passed to TerminateRESTSession and GetRESTSessionInfo.
 */
package com.ixvovex.pro.armi.restsession;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.publishing.PROProject;

import java.util.List;

/** Server side of the REST session service; Launch and GetRESTSessionInfo are one-way and answer through the callback. */
public abstract class PRORESTSessionServiceSkeleton extends Skeleton {
	public abstract void LaunchRESTSession(PROTicket ticket, PROProject project, String restLicenseProfileName, List<PROEntityAuthorization> peaList,
			String sessionID, IRESTSessionCallback completionCallback);

	/**
	 * Adds a callback URL and an int idle timeout to LaunchRESTSession's parameters. The shared
	 * arguments keep the same order, and the callback stays last.
	 */
	public abstract void LaunchRESTSessionV2(PROTicket ticket, PROProject project, String restLicenseProfileName, List<PROEntityAuthorization> peaList,
			String sessionID, String sessionCallbackURL, int idleSessionTimeout, IRESTSessionCallback completionCallback);

	public abstract int TerminateRESTSession(PROTicket ticket, String sessionID) throws TimeOutException, UserException;

	public abstract void GetRESTSessionInfo(PROTicket ticket, String sessionID, IRESTSessionCallback completionCallback);

	public abstract int CheckConnectivity() throws TimeOutException, UserException;

	/**
	 * Takes no ticket. It turns an IP address and a REST token into a PROTicket, the type every
	 * ticketed method here requires.
	 */
	public abstract PROTicket GetSessionTicketByToken(String ipAddress, String restToken) throws TimeOutException, UserException;

	public abstract int CanLaunchTask(PROTicket ticket, PROProject project) throws TimeOutException, UserException;

	public abstract int CanReadTask(PROTicket ticket, PROProject project) throws TimeOutException, UserException;
}
