/*
 * Mappings between session ids and session names, searchable from either side.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.SessionNameMapping;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.Optional;

public interface ISessionNameMappingDao extends IGenericDao<SessionNameMapping> {
    /**
     * Both lookups return an empty Optional when nothing matches.
     */
    Optional<SessionNameMapping> findBySessionId(String sessionId) throws DaoException;

    Optional<SessionNameMapping> findBySessionName(String sessionName) throws DaoException;
}
