/*
 * Lists data sessions for the caller's PROTicket and terminates one by its string id, such as
 * DataSession.id, returning an int.
 */
package com.ixvovex.pro.armi.datasession;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;

import java.util.List;

/** Server side of the remote service registered as "PRODataSessionService". */
public abstract class PRODataSessionServiceSkeleton extends Skeleton {
	public abstract List<DataSession> GetAllDataSessions(PROTicket ticket) throws TimeOutException, UserException;

	public abstract int TerminateSession(PROTicket ticket, String sessionId) throws TimeOutException, UserException;
}
