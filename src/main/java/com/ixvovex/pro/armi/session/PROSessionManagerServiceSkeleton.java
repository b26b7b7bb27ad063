/*
 * Declares the session lifecycle and query operations. NewSession returns the PROSession that the
 * start, end, interrupt, state, task-acknowledgement and request-info calls then take. Every
 * method takes a PROTicket and may throw TimeOutException or UserException, and most report an int
 * result. The list methods filter by ids, date, activity or status.
 */
package com.ixvovex.pro.armi.session;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.publishing.PROProject;

import java.util.List;

/** Server side of the PRO session manager service. */
public abstract class PROSessionManagerServiceSkeleton extends Skeleton {
	public abstract PROSession NewSession(PROTicket ticket, PROProject project, List<PROEntityAuthorization> peaList) throws TimeOutException, UserException;

	/**
	 * scheduledAt is an int, while the date parameters further down are longs, so their ranges
	 * differ.
	 */
	public abstract int StartSession(PROTicket ticket, PROSession session, String licenseName, int priorityAdjustment, int scheduledAt) throws TimeOutException, UserException;

	public abstract int EndSession(PROTicket ticket, PROSession session) throws TimeOutException, UserException;

	public abstract int InterruptSession(PROTicket ticket, PROSession session) throws TimeOutException, UserException;

	public abstract int CurrentState(PROTicket ticket, PROSession session) throws TimeOutException, UserException;

	public abstract int SetCurrentState(PROTicket ticket, PROSession session, int state, String msg) throws TimeOutException, UserException;

	/**
	 * Takes the same PROSession as AckFinishedAllTasks; only this one carries a maxTaskTime.
	 */
	public abstract int AckStartedNewTask(PROTicket ticket, PROSession session, int maxTaskTime) throws TimeOutException, UserException;

	public abstract int AckFinishedAllTasks(PROTicket ticket, PROSession session) throws TimeOutException, UserException;

	public abstract PRORequestInfo GetRequestInfo(PROTicket ticket, PROSession session) throws TimeOutException, UserException;

	public abstract int SetRequestInfo(PROTicket ticket, PROSession session, PRORequestInfo requestInfo) throws TimeOutException, UserException;

	/**
	 * Selects sessions by an array of ids, the same parameter form ClearSessionDatabase takes.
	 */
	public abstract List<PROSessionListEntry> RetrieveSessionList(PROTicket ticket, String[] ids) throws TimeOutException, UserException;

	public abstract List<PROSessionListEntry> RetrieveSessionListByDate(PROTicket ticket, PROUser user, PROProject project, long dateSec) throws TimeOutException, UserException;

	public abstract List<PROSessionListEntry> RetrieveActiveSessionList(PROTicket ticket, PROUser user, PROProject project) throws TimeOutException, UserException;

	public abstract List<PROSessionListEntry> RetrieveSessionListByStatus(PROTicket ticket, PROUser user, PROProject project, int status) throws TimeOutException, UserException;

	/**
	 * beginDate and endDate are longs, resolution is an int and grouping is a string array. The
	 * result is statistics entries, not session list entries.
	 */
	public abstract List<PROSessionStatisticsEntry> RetrieveSessionStatistics(PROTicket ticket, PROUser user, PROProject project, long beginDate, long endDate,
			int resolution, String[] grouping) throws TimeOutException, UserException;

	public abstract int ClearSessionDatabase(PROTicket ticket, String[] ids) throws TimeOutException, UserException;
}
