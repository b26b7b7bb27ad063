/*
 * Service contract for storing, creating, looking up and bulk-removing session requests; in the
 * implementation the write methods each run in a transaction of their own, apart from the
 * caller's.
 */
package com.ixvovex.pro.service.session;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.entities.PROSessionRequestInfo;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;

public interface SessionService {
	PROSessionRequest saveSessionDirectly(PROSessionRequest psession);
	PROSessionRequest createSessionDirectly(PROSessionRequest psession,
			PROSessionRequestInfo psessionInfo) throws DaoException;
	int cleanupSessions(List<PROSessionRequest> psessions) throws TimeOutException, UserException, DaoException;
	PROSessionRequest getSession(String sessionId) throws DaoException;
}
