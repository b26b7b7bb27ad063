/*
 * Implements UserService mostly as thin delegation to the user, environment and user-access DAOs.
 * Environment names are turned into numeric ids through environmentDao before users are looked up
 * by id and login. getUsersByEnvAndLogin combines the user DAO with GroupService. A user belongs
 * to an environment either through its own env field or through membership in any of that
 * environment's groups. Requested logins then narrow that set.
 */
package com.ixvovex.pro.service.user;

import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.data.dao.AuthenticationUserAccessDao;
import com.ixvovex.pro.data.dao.IPROAuthenticationEnvironmentDao;
import com.ixvovex.pro.data.dao.IPROAuthenticationUserDao;
import com.ixvovex.pro.data.entities.AuthenticationUserAccess;
import com.ixvovex.pro.data.entities.PROAuthenticationEnvironment;
import com.ixvovex.pro.data.entities.PROAuthenticationGroup;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROAuthenticationUserPK;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class UserServiceImpl implements UserService {

	@Inject
	private IPROAuthenticationUserDao userDao;

	@Inject
	private IPROAuthenticationEnvironmentDao environmentDao;

	/**
	 * Supplies an environment's groups and a user's group ids for the membership filter.
	 */
	@Inject
	private GroupService groupService;

	@Inject
	private AuthenticationUserAccessDao authenticationUserAccessDao;

	@Override
	public PROAuthenticationUser createUser(PROAuthenticationUser user) throws DaoException {
		return userDao.create(user);
	}

	@Override
	public PROAuthenticationUser updateUser(PROAuthenticationUser user) {
		return userDao.update(user);
	}

	@Override
	public void deleteUser(PROAuthenticationUserPK pk) throws DaoException {
		userDao.delete(pk);
	}

	@Override
	public void deleteAllUsersInEnv(int envId) {
		userDao.deleteAllUsersInEnv(envId);
	}

	@Override
	public void addUserToGroup(PROAuthenticationUser user, PROAuthenticationGroup group) throws DaoException {
		userDao.addUserToGroup(user, group);
	}

	@Override
	public void removeUserFromGroup(PROAuthenticationUser user, PROAuthenticationGroup group) throws DaoException {
		userDao.removeUserFromGroup(user, group);
	}

	@Override
	public PROAuthenticationUser getUser(int userEnc) throws DaoException {
		return userDao.getUser(userEnc);
	}

	@Override
	public PROAuthenticationUser getUser(int env, String login) throws DaoException {
		return userDao.getUser(env, login);
	}

	@Override
	public PROAuthenticationUser getUser(String environment, String login) throws DaoException {
		// Resolves the environment name to its key id and reuses the id-based lookup.
		PROAuthenticationEnvironment env = environmentDao.getEnvByName(environment);
		return getUser(env.getPk().getId(), login);
	}

	@Override
	public PROAuthenticationUser getUser(PROUser proUser) throws DaoException {
		String username = proUser.username;
		String environment = proUser.environment;

		// If either field is null or empty, the PROUser's entity number is used instead. For
		// example, username "alice" with environment "" falls back to getUser(proUser.entity).
		if(StringUtils.isEmpty(username) || StringUtils.isEmpty(environment)) {
			return getUser(proUser.entity);
		}

		PROAuthenticationEnvironment env = environmentDao.getEnvByName(environment);
		return getUser(env.getPk().getId(), username);
	}

	@Override
	public List<PROAuthenticationUser> getUsersByEnvAndLogin(int env, String... logins) {
		// Group ids of the environment are collected once, before any user is examined.
		List<PROAuthenticationGroup> allEnvGroups = groupService.getGroupsByEnv(env);
		List<Integer> allEnvGroupsIds = allEnvGroups
				.stream()
				.map(g -> g.getPk().getGrpEnc())
				.collect(Collectors.toList());

		List<PROAuthenticationUser> foundUsers = new LinkedList<>();

		// All users are loaded and filtered in memory; the filter calls GroupService once for each
		// user whose own env differs.
		filterUsers(userDao.getAll(), env, allEnvGroupsIds).forEach(user -> {
			// Only the first element decides the wildcard, so {"*","bob"} or {null,"bob"} both
			// return every member.
			if(logins == null || logins.length == 0 || logins[0] == null || logins[0].equals("*")){
				foundUsers.add(user);
			} else {
				// Each login is compared in turn, so a login listed twice, e.g. {"bob","bob"},
				// adds that user twice.
				for(String login : logins) {
					if(login !=null && login.equals(user.getLogin())) {
						foundUsers.add(user);
					}
				}
			}
		});

		return foundUsers;
	}

	/**
	 * Keeps users whose env equals the given one or who share at least one group id with that
	 * environment.
	 */
	private List<PROAuthenticationUser> filterUsers(List<PROAuthenticationUser> users, int env, List<Integer> allEnvGroupsIds) {
		return users
				.stream()
				.filter(user -> {
					// A direct environment match short-circuits, skipping the group lookup.
					if(user.getEnv() == env) {
						return true;
					}

					List<Integer> userGroups = groupService.getGroupIdsByUser(user.getPk().getUserEnc());

					// true when at least one item in both list are equal
					return !Collections.disjoint(userGroups, allEnvGroupsIds);
				})
				.collect(Collectors.toList());
	}

	@Override
	public Optional<AuthenticationUserAccess> getUserAccess(PROAuthenticationUser user) throws DaoException {
		return authenticationUserAccessDao.findByUser(user);
	}

	@Override
	public AuthenticationUserAccess create(AuthenticationUserAccess userAccess) throws DaoException {
		return authenticationUserAccessDao.create(userAccess);
	}

	@Override
	public AuthenticationUserAccess update(AuthenticationUserAccess userAccess) {
		return authenticationUserAccessDao.update(userAccess);
	}

	@Override
	public PROAuthenticationUser getUserByToken(String token) throws DaoException {
		// Looks the user up by token through the user DAO.
		return userDao.findByToken(token);
	}

}
