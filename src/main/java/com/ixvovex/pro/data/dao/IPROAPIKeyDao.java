/*
 * API keys owned by users. Keys can be looked up by owner and name or by key value at a given
 * time, or listed per user. Keys can be removed one at a time, all of a user's at once, or as
 * expired by a date. A scope check is also provided.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.common.IxvovexDefs;
import com.ixvovex.pro.data.entities.PROAPIKey;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.exceptions.DaoException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

public interface IPROAPIKeyDao extends IGenericDao<PROAPIKey> {

    /**
     * Identifies a key by the owner's numeric user id together with the key's name.
     */
    PROAPIKey getByUserAndName(int userId, String keyName) throws DaoException;

    /**
     * Only a key still valid at the given time is found.
     */
    PROAPIKey getByKey(String key, LocalDateTime currentDateTime) throws DaoException;

    List<PROAPIKey> getAllUserKeys(PROAuthenticationUser user, LocalDateTime currentDateTime) throws DaoException;

    void removeAPIKeyFromUser(String name, PROAuthenticationUser user) throws DaoException;

    int removeAllAPIKeysFromUser(PROAuthenticationUser user) throws DaoException;

    int removeAllExpiredKeys(LocalDate date) throws DaoException;

    /**
     * Returns void, so a refused check can only show itself as a DaoException.
     */
    void checkAPIKeyHasAuthorization(String key, IxvovexDefs.APIKeyScope scope, LocalDateTime currentDateTime) throws DaoException;

}
