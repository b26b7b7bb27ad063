/*
 * Session list entries, read through API-level types with a PROTicket in every call. This DAO does
 * not extend the generic DAO.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.session.PROSessionListEntry;

import java.util.Date;
import java.util.List;

public interface PROSessionListEntryDao {

    List<PROSessionListEntry> getNotDeletedSessions(PROTicket ticket, PROUser user, PROProject project, Date since);

    List<PROSessionListEntry> getAllById(PROTicket ticket, String[] sessionIds);

    /**
     * The status codes are varargs, so one or more Integer values can be passed.
     */
    List<PROSessionListEntry> getSessionsWithStatus(PROTicket ticket, PROUser user, PROProject project, Integer... statusList);
}
