/*
 * Declares the queries a user's project view needs: the FullProjectInfo entries available to the
 * ticket holder, and one entry looked up by app name and version. It also asks whether the user
 * administers any environment and which environments they can read. Each may throw
 * TimeOutException or UserException.
 */
package com.ixvovex.pro.armi.project;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROEnvInfo;
import com.ixvovex.pro.armi.authentication.PROTicket;

import java.util.List;

/** Server side of the user project service. */
public abstract class UserProjectServiceSkeleton extends Skeleton {
	public abstract List<FullProjectInfo> GetAvailableProjects(PROTicket ticket) throws TimeOutException, UserException;

	public abstract boolean IsAdminInSomeEnvironment(PROTicket ticket) throws TimeOutException, UserException;

	public abstract List<PROEnvInfo> GetEnvironmentListReadableByUser(PROTicket ticket) throws TimeOutException, UserException;

	public abstract FullProjectInfo GetFullProjectInfo(PROTicket ticket, String appName, String appVersion) throws TimeOutException, UserException;
}
