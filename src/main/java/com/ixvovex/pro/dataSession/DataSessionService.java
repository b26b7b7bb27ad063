/*
 * Contract behind the remote entry point: lists data sessions as remote DataSession objects and
 * terminates one session on behalf of a ticket, returning a status code.
 */
package com.ixvovex.pro.dataSession;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.datasession.DataSession;

import java.util.List;

public interface DataSessionService {

    List<DataSession> getAllDataSessions() throws UserException, TimeOutException;

    int terminateSession(PROTicket ticket, String sessionId) throws UserException, TimeOutException;

}
