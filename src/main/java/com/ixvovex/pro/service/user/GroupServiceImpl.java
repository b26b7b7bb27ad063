/*
 * Manages user groups on top of group, user-group link, environment and user DAOs. Most methods
 * delegate to one DAO call; the rest combine calls, such as removing link rows before deleting
 * groups, or unlinking each member through the user DAO. Group membership is resolved recursively,
 * and id lists are derived from that same recursion. Name filtering scans all groups in memory.
 */
package com.ixvovex.pro.service.user;

import com.ixvovex.pro.armi.authentication.PROGroup;
import com.ixvovex.pro.data.dao.IPROAuthenticationEnvironmentDao;
import com.ixvovex.pro.data.dao.IPROAuthenticationGroupDao;
import com.ixvovex.pro.data.dao.IPROAuthenticationUserDao;
import com.ixvovex.pro.data.dao.IPROAuthenticationUserGroupDao;
import com.ixvovex.pro.data.entities.PROAuthenticationEnvironment;
import com.ixvovex.pro.data.entities.PROAuthenticationGroup;
import com.ixvovex.pro.data.entities.PROAuthenticationGroupPK;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROAuthenticationUserGroup;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class GroupServiceImpl implements GroupService {
	@Inject private IPROAuthenticationGroupDao groupDao;
	@Inject private IPROAuthenticationUserGroupDao userGroupDao;
	@Inject private IPROAuthenticationEnvironmentDao environmentDao;
	@Inject private IPROAuthenticationUserDao userDao;

	@Override
	public PROAuthenticationGroup createGroup(PROAuthenticationGroup group) throws DaoException {
		return groupDao.create(group);
	}

	@Override
	public PROAuthenticationGroup updateGroup(PROAuthenticationGroup group) {
		return groupDao.update(group);
	}

	@Override
	public void deleteGroup(int idGroup) throws DaoException {
		PROAuthenticationGroupPK pk = new PROAuthenticationGroupPK(idGroup);
		groupDao.delete(pk);
	}

	@Override
	public void deleteAllGroupsInEnv(int idEnvironment) {
		// All link rows are loaded once up front and shared by every group in the loop.
		List<PROAuthenticationGroup> groups = groupDao.getGroupsByEnv(idEnvironment);
		List<PROAuthenticationUserGroup> userGroups = userGroupDao.getAll();
		for (PROAuthenticationGroup group : groups) {
			PROAuthenticationGroupPK groupPk = group.getPk();
			if (group.getEnv() == idEnvironment) {
				
				Iterator<PROAuthenticationUserGroup> it = userGroups.iterator();
				while(it.hasNext()) {
					PROAuthenticationUserGroup ug = it.next();
					// Matching links are deleted and also dropped from the in-memory list, so
					// later groups scan fewer links and no link is deleted twice.
					if (ug.getId().getGrp() == groupPk.getGrpEnc()) {
						// remove user-group links also from the list
						userGroupDao.delete(ug.getId());
						it.remove();
					}
				}
			}
			// The group row goes after its links have been removed.
			groupDao.delete(groupPk);
		}
	}
	
	@Override
	public void disassociateUsersFromGroup(PROAuthenticationGroup group) throws DaoException {
        List<PROAuthenticationUserGroup> ugs = userGroupDao.getByGroup(group);
        // disassociate these users from this group
        for (PROAuthenticationUserGroup ug : ugs) {
            // Each member is loaded by the user id stored in its link, then removed from the group
            // through the user DAO.
            PROAuthenticationUser user = userDao.getUser(ug.getId().getUsr());
            userDao.removeUserFromGroup(user, group);
        }
	}
	
	@Override
	public PROAuthenticationGroup getGroup(int idGroup) throws DaoException {
		PROAuthenticationGroupPK pk = new PROAuthenticationGroupPK(idGroup);
		return groupDao.find(pk);
	}
	
	@Override
	public PROAuthenticationGroup
	getGroup(int idEnv, String group_name) throws DaoException { 
		return groupDao.getGroup(idEnv, group_name);
	}

	@Override
	public PROAuthenticationGroup getGroup(PROGroup proGroup) throws DaoException {
		// A missing or empty name or environment means the caller identifies the group by entity
		// id instead.
		if (proGroup.groupname == null || proGroup.groupname.isEmpty() || proGroup.environment == null || proGroup.environment.isEmpty()) {
			return getGroup(proGroup.entity);
		}

		// The environment name is resolved to its numeric id, which the (environment, name) lookup
		// needs.
		PROAuthenticationEnvironment env = environmentDao.getEnvByName(proGroup.environment);

		int envId = env.getPk().getId();
		return getGroup(envId, proGroup.groupname);
	}
	
	@Override
	public List<PROAuthenticationGroup> getGroupsByEnv(int idEnv) {
		return groupDao.getGroupsByEnv(idEnv);
	}

	/**
	 * 
	 * @param user_enc
	 * @return a list with all groups that the user with the given id is a member of,
	 * directly or through membership of other groups
	 */
	@Override
	public List<PROAuthenticationGroup> getGroupsByUser(int user_enc) {
		// Direct groups come first; then each group's id is passed in the user-id slot to fetch
		// the groups that group belongs to. Example: user 5 in groups 10 and 11, group 10 in group
		// 20 gives [10, 11, 20]. A group reached by two paths appears twice.
		List<PROAuthenticationGroup> groups = groupDao.getGroupsByUser(user_enc);
		List<PROAuthenticationGroup> result = new LinkedList<>(groups);

		groups.forEach(group -> result.addAll(this.getGroupsByUser(group.getPk().getGrpEnc())));

		return result;
	}

	@Override
	public List<Integer> getGroupIdsByUser(int user_enc) {
		// Keeps the order and any repeats from the recursive lookup, only mapping each group to
		// its encoded id.
		return getGroupsByUser(user_enc).stream()
										.map(PROAuthenticationGroup::getPk)
										.map(PROAuthenticationGroupPK::getGrpEnc)
										.collect(Collectors.toList());
	}

	/**
	 * @return A list with all the groups in the environment that was
	 * passed as an argument. If one or more group names are specified only the
	 * groups with the specified names are returned.
	 */
	@Override
	public List<PROAuthenticationGroup> getGroupsByEnvAndName(int env,
			String... group_print_names) {
		List<PROAuthenticationGroup> foundGroups = new ArrayList<>();
		List<PROAuthenticationGroup> allGroups = groupDao.getAll();

		// Iterate over all the groups, collect them upon match
		for (PROAuthenticationGroup group : allGroups) {
			// Every group is loaded and filtered in memory by environment.
			if (group.getEnv() != env)
				continue; // not the correct environment

			// no names or "*" given: take every group of the environment
			if (group_print_names == null
					|| group_print_names.length == 0
					|| group_print_names[0] == null
					|| group_print_names[0].equals("*")) {
				foundGroups.add(group);
			} else {
				for (String grName : group_print_names) {
					if (grName != null && grName.equals(group.getUsrgroup())) {
						foundGroups.add(group);
						// Stops at the first matching name, so a name listed twice adds the group
						// once.
						break;
					}
				}
			}
		}

		return foundGroups;
	}

	@Override
	public int countUsersInGroup(PROAuthenticationGroup proGroup) {
		// Uses the DAO overload that takes a group; its int result is returned as the member
		// count.
		return groupDao.getGroupsByUser(proGroup);
	}

	@Override
	public void setMaxUsersInGroup(PROAuthenticationGroup grp, int max_users) throws DaoException {
		// The limit is passed straight to the DAO, which stores it.
		groupDao.setGroupMaxUsers(grp, max_users);
	}
}
