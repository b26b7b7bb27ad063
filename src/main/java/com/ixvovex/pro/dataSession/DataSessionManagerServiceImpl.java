/*
 * Launches data sessions, stores one DataSession row per session hash with its host, port and
 * seat, and keeps SeatManager seat claims in step with those rows. A launch goes through the
 * inherited launchAndWait, then inserts the row and claims the seat. State changes arrive through
 * handle for WEBUI callbacks and through performMaintenance, which polls the state of every stored
 * session; both use processSessionState, which deletes finished or unknown sessions and releases
 * their seats. Termination by id only sends a stop request, while the bulk removals delete rows
 * and release seats before sending it.
 */
package com.ixvovex.pro.dataSession;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.data.dao.DataSessionDao;
import com.ixvovex.pro.data.entities.DataSession;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.job.runner.GenericSessionCallbackListener;
import com.ixvovex.pro.job.runner.ListenPortService;
import com.ixvovex.pro.job.runner.SessionStatusInfo;
import com.ixvovex.pro.job.runner.entities.ListenUri;
import com.ixvovex.pro.job.runner.entities.SessionCallback;
import com.ixvovex.pro.launcher.SeatManager;
import com.ixvovex.pro.maintenance.Maintenance;

import jakarta.inject.Inject;
import jakarta.persistence.EntityExistsException;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DataSessionManagerServiceImpl extends ListenPortService
        implements DataSessionManagerService, Maintenance, GenericSessionCallbackListener {

    @Inject
    private DataSessionDao dataSessionDao;

    @Inject
    private SeatManager seatManager;

    @Override
    public DataSession launchDataSession(DataSessionDto dto) throws UserException, DaoException, TimeOutException {

        // launchAndWait gets the session hash and a callback that starts the process, and returns
        // the listen address; per the interface contract it waits for the process to come online,
        // so the row is written only once host and port are known.
        ListenUri uri = launchAndWait(dto.sessionId, () -> sessionStateChangeService.startDataSession(dto.sessionId, dto.project, dto.user, dto.seatId));

        return createOrUpdateDataSession(dto, uri.getHost(), uri.getPort());
    }

    /**
     * Fallback after a failed insert: only host and port of the existing row are overwritten,
     * while device, seat, project, user and creation time stay as stored. A missing row gives a
     * DaoException with the not-exists message.
     */
    DataSession updateDataSession(String sessionId, String host, int port) throws DaoException {

        Optional<DataSession> existing = dataSessionDao.getByDataSessionHash(sessionId);
        if (existing.isPresent()) {
            DataSession dataSession = existing.get();
            dataSession.setHost(host);
            dataSession.setPort(port);
            return dataSessionDao.update(dataSession);
        } else {
            throw new DaoException(MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode(),MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST,DataSession.class.getSimpleName(),sessionId);
        }
    }

    /**
     * Always builds a fresh entity stamped with the current time; the seat is claimed only if this
     * insert succeeds.
     */
    DataSession createOrUpdateDataSession(DataSessionDto dto, String host, int port) throws DaoException {

        DataSession dataSession = new DataSession();
        dataSession.setDeviceId(dto.deviceId);
        dataSession.setHost(host);
        dataSession.setPort(port);
        dataSession.setProject(dto.project);
        dataSession.setUser(dto.user);
        dataSession.setDataSessionHash(dto.sessionId);
        dataSession.setSeatId(dto.seatId);
        dataSession.setCreatedAt(new Date());

        try {

            logger.info("Creating new data session for: {}", dto);

            dataSession = dataSessionDao.createDataSessionNow(dataSession);
            seatManager.claimSeat(dataSession.getSeatId());

            return dataSession;

        } catch (EntityExistsException | DataIntegrityViolationException e) {

            // There is no synchronization on session creation!
            // If the generic session listener already has processed the callback this can
            // result in a violation of the sessionHash unique constraint.
            // So catch it here and update the existing instance with data from the new instance

            logger.info("DataSession with id " + dataSession.getId() + " for session with id " + dto.sessionId + " already exists, updating host and port");

            // claimSeat is not called in this branch.
            return updateDataSession(dto.sessionId, host, port);
        }
    }

    /**
     * Each row is deleted and its seat released before the terminate request is sent, so a later
     * callback for that hash finds no row and is only logged. An exception on one session ends the
     * loop, leaving the remaining sessions untouched.
     */
    private void removeDataSessions(List<DataSession> dataSessions) throws UserException, TimeOutException {
        for (DataSession session : dataSessions) {
            deleteSession(session.getDataSessionHash());
            terminateSession(session);
        }
    }

    /**
     * Only sends the terminate request; the row and seat stay until a finished or unknown state is
     * processed for this hash.
     */
    protected void terminateSession(DataSession dataSession) throws UserException {
        sessionStateChangeService.sendSessionTerminateRequest(dataSession.getDataSessionHash());
    }

    @Override
    public void removeDataSessions(PROPublishingProject project) throws UserException, TimeOutException {
        removeDataSessions(dataSessionDao.getByProject(project));
    }

    @Override
    public void removeDataSessions(PROAuthenticationUser user) throws UserException, TimeOutException {
        removeDataSessions(dataSessionDao.getByUser(user));
    }

    @Override
    public void terminateSession(String sessionId) throws UserException, TimeOutException {
        try {
            // DAO failures, including a session that is not found, are passed to the inherited
            // wrapDaoException.
            DataSession session = dataSessionDao.find(sessionId);
            terminateSession(session);
        } catch (DaoException e) {
            //DataSession isn't in the list.
            wrapDaoException(e);
        }
    }

    @Override
    protected void deleteSession(String sessionId) throws UserException, TimeOutException {
        try {
            Optional<DataSession> optional = dataSessionDao.getByDataSessionHash(sessionId);
            if (optional.isPresent()) {
                DataSession dataSession = optional.get();
                seatManager.releaseSeat(dataSession.getSeatId());
                dataSessionDao.delete(dataSession.getId());
            } else {
                logger.info("Unknown session: {}", sessionId);
            }
        } catch (DaoException e) {
            wrapDaoException(e);
        }
    }

    @Override
    protected boolean isHttpListenPort() {
        return true;
    }

    @Override
    public List<DataSession> getAll() {
        return dataSessionDao.getAll();
    }

    /**
     * rollbackFor also rolls back on UserException; by default Spring rolls back only on unchecked
     * exceptions.
     */
    @Override
    @Transactional(rollbackFor = UserException.class)
    public void handle(SessionCallback sessionCallback) throws Exception {

        processSessionState(sessionCallback.getSessionId(), sessionCallback.getState());
    }

    /**
     * Callbacks for hashes with no row, such as sessions already removed, are ignored. Finished or
     * unknown states remove row and seat; a running state claims the seat again, which also covers
     * rows created through the update path, where no seat was claimed. Any other state is only
     * logged.
     */
    private void processSessionState(String sessionId, SessionState state) throws UserException, TimeOutException, DaoException {
        Optional<DataSession> optional = dataSessionDao.getByDataSessionHash(sessionId);
        if (optional.isEmpty()){
            logger.debug("Got callback for non-existing session: {}", sessionId);
            return;
        }

        DataSession session = optional.get();
        if (state.isFinished() || state.isUnknown()) {
            logger.info("Removing session {} with state {}", sessionId, state);
            deleteSession(sessionId);
        } else if (state.isRunning()) {
            logger.info("Running session {} in state {}", sessionId, state);
            seatManager.claimSeat(session.getSeatId());
        }
        else {
            logger.info("Session {} is in state {}", sessionId, state);
        }
    }

    @Override
    public boolean canHandle(SessionType sessionType) {
        // Accepts only WEBUI session types.
        return sessionType == SessionType.WEBUI;
    }

    @Override
    @Transactional(rollbackFor = UserException.class)
    public void performMaintenance() throws Exception {
        // Collects the hash of every stored session; with none, the remote status query is
        // skipped.
        List<String> ids = dataSessionDao.getAll().stream().map(DataSession::getDataSessionHash).toList();
        if (ids.isEmpty()) {
            return;
        }
        // Status is requested only for WEBUI sessions with these hashes.
        List<SessionStatusInfo> infos = sessionStateChangeService.getSessionStatusInfo(SessionType.WEBUI, ids);
        for (SessionStatusInfo info : infos) {
            try {
                // Failures are logged per session and the loop continues, so one bad session does
                // not block the others.
                processSessionState(info.sessionId(), info.state());
            } catch (Exception e) {
                logger.warn("performMaintenance: error processing session {}: {}", info.sessionId(), e.getMessage());
            }
        }
    }

}
