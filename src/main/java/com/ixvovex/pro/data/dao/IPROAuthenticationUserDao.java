/*
 * Authentication users, found by environment and login, by id, by environment and user id, or by
 * token. Also manages group membership and bulk removal per environment.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.PROAuthenticationGroup;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROAuthenticationUserPK;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;

public interface IPROAuthenticationUserDao extends IGenericDao<PROAuthenticationUser> {

    /**
     * Overloaded with getUser(int): the two-argument form adds the environment id to the login.
     */
    PROAuthenticationUser getUser(int env, String login) throws DaoException;

    PROAuthenticationUser getUser(int id) throws DaoException;

    void addUserToGroup(PROAuthenticationUser user, PROAuthenticationGroup group) throws DaoException;

    void removeUserFromGroup(PROAuthenticationUser user, PROAuthenticationGroup group) throws DaoException;

    List<Integer> deleteAllUsersInEnv(int envId);

    /**
     * With an argument typed as PROAuthenticationUserPK, Java picks this overload over the generic
     * delete(Object), and this one may throw a DaoException.
     */
    void delete(PROAuthenticationUserPK pk) throws DaoException;

    PROAuthenticationUser findByUserIdAndEnv(int userId, int env) throws DaoException;

    PROAuthenticationUser findByToken(String token) throws DaoException;

}
