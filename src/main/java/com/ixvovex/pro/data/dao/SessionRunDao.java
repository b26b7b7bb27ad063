package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.metering.SessionCharacteristics;
import com.ixvovex.pro.data.entities.SessionRun;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.Optional;

public interface SessionRunDao extends IGenericDao<SessionRun> {

    Optional<SessionRun> findBySessionId(String id) throws DaoException;

    /**
     * Returns the row for this session if it exists, else inserts one with the account and the
     * memory limit.
     */
    SessionRun updateOrElseInsert(Long clientAccountId, PROTicket ticket, SessionCharacteristics sessionCharacteristics, long memoryLimit) throws DaoException;

}
