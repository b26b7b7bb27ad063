package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.metering.SessionCharacteristics;
import com.ixvovex.pro.data.entities.SessionRun;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.Optional;

public interface SessionRunDao extends IGenericDao<SessionRun> {

    Optional<SessionRun> findBySessionId(String id) throws DaoException;

    /**
     * Updates the row for this session if it exists, else inserts one; previousCpuTime is the CPU
     * time already recorded for the session.
     */
    SessionRun updateOrElseInsert(Long sessionId, PROTicket ticket, SessionCharacteristics sessionCharacteristics, long previousCpuTime) throws DaoException;

}
