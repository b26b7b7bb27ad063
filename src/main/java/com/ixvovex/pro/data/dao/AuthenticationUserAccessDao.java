/*
 * Data access for AuthenticationUserAccess records: the generic operations plus a lookup by the
 * owning user.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.AuthenticationUserAccess;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.Optional;

public interface AuthenticationUserAccessDao extends IGenericDao<AuthenticationUserAccess> {
    Optional<AuthenticationUserAccess> findByUser(PROAuthenticationUser user) throws DaoException;
}
