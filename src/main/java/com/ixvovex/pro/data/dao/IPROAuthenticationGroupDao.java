/*
 * Authentication groups, looked up by environment id and name, by environment, by user, or by
 * group id and environment. Also sets a group's user limit.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.PROAuthenticationGroup;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;

public interface IPROAuthenticationGroupDao extends IGenericDao<PROAuthenticationGroup> {

    PROAuthenticationGroup getGroup(int envId, String name) throws DaoException;

    List<PROAuthenticationGroup> getGroupsByEnv(int envId);

    List<PROAuthenticationGroup> getGroupsByUser(int id);

    PROAuthenticationGroup findByGroupIdAndEnv(int id, int env) throws DaoException;

    void setGroupMaxUsers(PROAuthenticationGroup proAuthenticationGroup, int maxUsers) throws DaoException;

    /**
     * Overload of getGroupsByUser that takes a group and returns an int rather than a list.
     */
    int getGroupsByUser(PROAuthenticationGroup proAuthenticationGroup);

}
