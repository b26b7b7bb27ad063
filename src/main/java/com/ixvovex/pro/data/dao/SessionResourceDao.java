package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.SessionResource;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;
import java.util.Optional;

/**
 * findByAccountAndName expects names to be unique per account; duplicates raise DaoException
 * rather than one being picked.
 */
public interface SessionResourceDao extends IGenericDao<SessionResource> {

    /**
     * The account's session resources, ordered by name.
     */
    List<SessionResource> findByAccount(Long accountId);

    /**
     * @throws DaoException if the account has more than one resource of this name
     */
    Optional<SessionResource> findByAccountAndName(Long accountId, String name) throws DaoException;
}
