/*
 * Rows that link users to groups, listed by group or by user.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.PROAuthenticationGroup;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROAuthenticationUserGroup;

import java.util.List;

public interface IPROAuthenticationUserGroupDao extends IGenericDao<PROAuthenticationUserGroup> {

    List<PROAuthenticationUserGroup> getByGroup(PROAuthenticationGroup group);

    List<PROAuthenticationUserGroup> getByUser(PROAuthenticationUser user);

}
