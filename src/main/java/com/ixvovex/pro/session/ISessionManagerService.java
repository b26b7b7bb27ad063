/*
 * Declares the session operations that the ARMI session manager adapter forwards to. Each method
 * declares TimeOutException and UserException. Each method except RetrieveSessionStatistics takes
 * the caller's ticket. Some types differ from the remote signatures, so the adapter converts
 * scheduledAt and the by-date value before calling.
 */
package com.ixvovex.pro.session;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.session.PRORequestInfo;
import com.ixvovex.pro.armi.session.PROSession;
import com.ixvovex.pro.armi.session.PROSessionListEntry;
import com.ixvovex.pro.armi.session.PROSessionStatisticsEntry;

import java.util.Date;
import java.util.List;

public interface ISessionManagerService {
    PROSession NewSession(
            PROTicket ticket, PROProject project, List<PROEntityAuthorization> peaList)
            throws TimeOutException, UserException;

    /**
     * scheduledAt is a long here, while the adapter receives an int and widens it.
     */
    int StartSession(
            PROTicket ticket, PROSession session, String licenseName,
            int priorityAdjustment, long scheduledAt)
            throws TimeOutException, UserException;

    int EndSession(PROTicket ticket, PROSession session)
            throws TimeOutException, UserException;

    int InterruptSession(PROTicket ticket, PROSession session)
            throws TimeOutException, UserException;

    /**
     * Returns the state as an int code, as the adapter passes it back unchanged.
     */
    int CurrentState(PROTicket ticket, PROSession proSession)
            throws TimeOutException, UserException;

    int SetCurrentState(PROTicket ticket, PROSession proSession, int state, String msg)
            throws TimeOutException, UserException;

    int AckStartedNewTask(PROTicket ticket, PROSession session, int maxTaskTime)
            throws TimeOutException, UserException;

    int AckFinishedAllTasks(PROTicket ticket, PROSession session)
            throws TimeOutException, UserException;

    PRORequestInfo GetRequestInfo(PROTicket ticket, PROSession proSession)
            throws TimeOutException, UserException;

    int SetRequestInfo(PROTicket ticket, PROSession session, PRORequestInfo requestInfo)
            throws TimeOutException, UserException;

    List<PROSessionListEntry> RetrieveSessionList(PROTicket ticket, String[] ids)
            throws TimeOutException, UserException;

    /**
     * Takes a Date; the adapter builds it from a seconds value multiplied by 1000.
     */
    List<PROSessionListEntry> RetrieveSessionListByDate(
            PROTicket ticket, PROUser user, PROProject project, Date date)
            throws TimeOutException, UserException;

    List<PROSessionListEntry> RetrieveActiveSessionList(
            PROTicket ticket, PROUser user, PROProject project)
            throws TimeOutException, UserException;

    List<PROSessionListEntry> RetrieveSessionListByStatus(
            PROTicket ticket, PROUser user, PROProject project, int status)
            throws TimeOutException, UserException;

    /**
     * Takes no ticket, and the range stays as long values that the adapter passes through
     * unconverted.
     */
    List<PROSessionStatisticsEntry> RetrieveSessionStatistics(
            PROUser user, PROProject project,
            long beginDate, long endDate, int resolution, String[] grouping)
            throws TimeOutException, UserException;

    int ClearSessionDatabase(
            PROTicket ticket, String[] ids)
            throws TimeOutException, UserException;

    /**
     * Retrieves a list of sessions that are not finished yet.
     *
     * @param ticket PRO ticket
     * @param user PRO user
     * @return list of sessions that are not finished yet
     * @throws TimeOutException TimeOutException
     * @throws UserException    UserException
     */
    List<PROSessionListEntry> RetrieveNotFinishedSessionList(PROTicket ticket, PROUser user)
            throws TimeOutException, UserException;
}
