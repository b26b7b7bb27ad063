/*
 * Persists session requests and their request-info records, and tears sessions down in bulk.
 * Create and save calls each run in a fresh transaction, so their writes commit even if the
 * caller's transaction later rolls back. Cleanup first collects ids from every session (sessions,
 * queues, stored version ids), then removes database rows in a fixed order, and deletes the
 * storage object versions last.
 */
package com.ixvovex.pro.service.session;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.common.ITicketSupport;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.dao.IPROMessagingQueueDao;
import com.ixvovex.pro.data.dao.IPROSessionRequestDao;
import com.ixvovex.pro.data.dao.IPROSessionRequestInfoDao;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.entities.PROSessionRequestInfo;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.storage.IStorageService;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SessionServiceImpl implements SessionService {
    @InjectLogger private Logger logger;
    
    @Inject private IPROSessionRequestDao sessionDao;
    @Inject private ITicketSupport ticketSupport;
    @Inject private IPROSessionRequestInfoDao sessionInfoDao;
	@Inject private IPROMessagingQueueDao queueDao;
    @Inject private IStorageService storageService;

    /**
     * REQUIRES_NEW suspends any caller transaction, so this update commits on its own when the
     * method returns.
     */
    @Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
    public PROSessionRequest saveSessionDirectly(PROSessionRequest session) {
    	return sessionDao.update(session);    	
    }
    
    @Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
    public PROSessionRequest createSessionDirectly(PROSessionRequest session,
    		PROSessionRequestInfo sessionInfo) throws DaoException {
    	// Both rows are created first so each has an identity, then each is pointed at the other
    	// and both are updated so the two-way link is stored.
    	PROSessionRequest sessionCreated = sessionDao.create(session);
    	PROSessionRequestInfo sessionInfoCreated = sessionInfoDao.create(sessionInfo);
    	sessionCreated.setSessionRequestInfo(sessionInfoCreated);
    	sessionInfoCreated.setSessionRequest(sessionCreated);
    	sessionCreated = sessionDao.update(sessionCreated);
    	sessionInfoCreated = sessionInfoDao.update(sessionInfoCreated);
    	return sessionCreated;
    }
    
	/**
	 * Runs in a new transaction; with an empty list nothing is touched and no transaction work
	 * happens.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public int cleanupSessions(List<PROSessionRequest> psessions) throws TimeOutException, UserException {
		if (!psessions.isEmpty()) {
			// For each session, one session id, up to three version ids and up to two queue ids
			// are gathered, so a batch of 4 sessions gives at most 4, 12 and 8 ids.
			logger.info("cleanupSessions: there were so many sessions: {}", psessions.size());
			List<String> queueIds = new ArrayList<>();
			List<String> sessionIds = new ArrayList<>();
			List<String> sessionObjects = new ArrayList<>();
			for (PROSessionRequest psession : psessions) {
				sessionIds.add(psession.getId());
				// Every session must have request info; its storage version ids, where set, are
				// collected for deletion (looking up a null id would mark the transaction for rollback).
				PROSessionRequestInfo sessInfo = psession.getSessionRequestInfo();
				Stream.of(sessInfo.getLogFileVersion(), sessInfo.getInputDataVersion(), sessInfo.getOutputDataVersion())
						.filter(Objects::nonNull).forEach(sessionObjects::add);
				if (psession.getClientQueue() != null) {
					queueIds.add(psession.getClientQueue().getId());
				}
				if (psession.getWorkerQueue() != null) {
					queueIds.add(psession.getWorkerQueue().getId());
				}
			}
			// The cleanup call runs on the gathered ids before the hard delete removes the rows.
			sessionDao.cleanup(sessionIds);
			// Hard deletes first; when one fails, the transaction rolls back
			sessionDao.hardDelete(sessionIds);
			sessionInfoDao.deleteAll(sessionIds);
			queueDao.deleteBatch(queueIds);
			// Storage versions are deleted last, after all database deletes have gone through,
			// using the master ticket.
			String[] sessionObjectsToDelete = sessionObjects.toArray(new String[sessionObjects.size()]);
			storageService.DeleteObjectVersion(ticketSupport.getMasterTicket(), sessionObjectsToDelete);
		}
		
		// The result is 0 in every path; it carries no count of removed sessions.
		return 0;
	}
	
	@Override
	public PROSessionRequest getSession(String id) throws DaoException {
		return sessionDao.find(id);
	}
}
