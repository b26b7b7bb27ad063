/*
 * Session requests: found before a date, by a set of ids, or by session id; listed as active; or
 * removed by id list through either cleanup or hardDelete.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.Date;
import java.util.List;
import java.util.Optional;

public interface IPROSessionRequestDao extends IGenericDao<PROSessionRequest> {

    List<PROSessionRequest> getCreatedBefore(Date date, int maxResults) throws DaoException;

    List<PROSessionRequest> getAllById(String[] sessionIds);

    void cleanup(List<String> sessionRequestIds);

    void hardDelete(List<String> sessionRequestIds);

    /**
     * An empty Optional means no request has this session id.
     */
    Optional<PROSessionRequest> findBySessionId(String sessionId) throws DaoException;

    List<PROSessionRequest> getAllActive();
}
