package com.ixvovex.pro.dataSession;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.data.entities.DataSession;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;

/**
 * Keeps stored data session records in step with the external processes they describe.
 */
public interface DataSessionManagerService {

    /**
     * Create a new DataSession by launching an external process. This operation will wait for the process to come online.
     *
     * @param dto - The data used to start and track the session. @see {@link DataSessionDto}
     * @return the details about the new session
     * @throws UserException
     * @throws DaoException
     * @throws TimeOutException
     */
    DataSession launchDataSession(DataSessionDto dto) throws UserException, DaoException, TimeOutException;

    /**
     * Terminate all sessions for a given project. Existing sessions will be terminated.
     *
     * @param project
     * @throws UserException
     * @throws TimeOutException
     */
    void removeDataSessions(PROPublishingProject project) throws UserException, TimeOutException;

    /**
     * Terminate all sessions for a given user. Existing sessions will be stopped.
     *
     * @param user
     * @throws UserException
     * @throws TimeOutException
     */
    void removeDataSessions(PROAuthenticationUser user) throws UserException, TimeOutException;

    /**
     * Only sends a terminate request. The stored record is removed later, when a finished or
     * unknown state is processed.
     */
    void terminateSession(String sessionId) throws UserException, TimeOutException;

    /**
     * Returns every stored record, whatever state its process is in.
     */
    List<DataSession> getAll();

}
