/*
 * Declares the server-side calls that return session usage a page at a time. Retrieve starts with
 * a date range, and ContinueRetrieve fetches each following page from the continuationToken of the
 * previous SessionUsageResult.
 */
package com.ixvovex.pro.armi.session;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;

/** Server side of the sessions usage service. */
public abstract class SessionsUsageServiceSkeleton extends Skeleton {
	public abstract SessionUsageResult Retrieve(PROTicket ticket, long beginDate, long endDate) throws TimeOutException, UserException;

	/**
	 * Takes no dates: the range comes from the call that produced the token.
	 */
	public abstract SessionUsageResult ContinueRetrieve(PROTicket ticket, String continuationToken) throws TimeOutException, UserException;
}
