/*
 * Contract for managing user groups: create, update and delete, bulk removal for an environment,
 * unlinking members, lookups by id, name, environment or user, and member counting and limits.
 */
package com.ixvovex.pro.service.user;

import com.ixvovex.pro.armi.authentication.PROGroup;
import com.ixvovex.pro.data.entities.PROAuthenticationGroup;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;

public interface GroupService {
	public PROAuthenticationGroup createGroup(PROAuthenticationGroup group) throws DaoException;
	public PROAuthenticationGroup updateGroup(PROAuthenticationGroup group);
	public void deleteGroup(int idGroup) throws DaoException;
	/**
	 * Declares no DaoException, unlike single-group deletion.
	 */
	public void deleteAllGroupsInEnv(int idEnvironment);
	public void disassociateUsersFromGroup(PROAuthenticationGroup grp) throws DaoException;

	public PROAuthenticationGroup getGroup(int idGroup) throws DaoException;
	public PROAuthenticationGroup getGroup(int idEnvironment, String groupName) throws DaoException;
	/**
	 * Looks a group up by environment and group name when both are given, otherwise by the numeric
	 * entity id.
	 */
	public PROAuthenticationGroup getGroup(PROGroup proGroup) throws DaoException;
	public List<PROAuthenticationGroup> getGroupsByEnv(int idEnv);

	/**
	 * The implementation follows group-in-group membership, so results include indirect groups as
	 * well as direct ones.
	 */
	public List<PROAuthenticationGroup> getGroupsByUser(int idUser);
	public List<PROAuthenticationGroup> getGroupsByEnvAndName(int idEnvironment, String... groupNames);
	public List<Integer> getGroupIdsByUser(int idUser);
	/**
	 * 
	 * @param group
	 * @return the number of users associated with the given group
	 */
	public int countUsersInGroup(PROAuthenticationGroup group);
	/**
	 * Sets the maximum number of users allowed in the given group.
	 * @param grp
	 * @param max_users
	 */
	public void setMaxUsersInGroup(PROAuthenticationGroup grp, int max_users) throws DaoException;
}
