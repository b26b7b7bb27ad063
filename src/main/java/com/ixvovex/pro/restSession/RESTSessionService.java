/*
 * Declares the REST session operations that the ARMI-facing session service delegates to. They
 * cover launching, terminating and querying sessions, checking launch and read rights on a
 * project, and exchanging a REST token for a ticket. Launch and info results are delivered through
 * the given callback rather than returned.
 */
package com.ixvovex.pro.restSession;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.restsession.IRESTSessionCallback;

import java.util.List;

public interface RESTSessionService {
    void LaunchRESTSession(PROTicket ticket, PROProject project, String restLicenseProfileName,
                           List<PROEntityAuthorization> peaList, String sessionID,
                           String sessionCallbackURL, int idleSessionTimeout, IRESTSessionCallback completionCallback) throws UserException;

    int TerminateRESTSession(PROTicket ticket, String sessionID) throws UserException;

    void GetRESTSessionInfo(PROTicket ticket, String sessionID, IRESTSessionCallback completionCallback) throws UserException;

    int CanLaunchTask(final PROTicket ticket, final PROProject project) throws UserException;

    int CanReadTask(final PROTicket ticket, final PROProject project) throws UserException;

    /**
     * Unlike the other methods, this one takes no ticket, because the token itself is what
     * authenticates the caller.
     */
    PROTicket GetSessionTicketByToken(String restToken) throws TimeOutException, UserException;
}
