/*
 * Declares management of authentication users. It covers create, update and delete by composite
 * key, bulk deletion per environment, group membership, and lookups by numeric id, by environment
 * id or name plus login, by PROUser, or by token. It also covers reading and writing each user's
 * access record.
 */
package com.ixvovex.pro.service.user;

import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.data.entities.AuthenticationUserAccess;
import com.ixvovex.pro.data.entities.PROAuthenticationGroup;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROAuthenticationUserPK;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;
import java.util.Optional;

public interface UserService {

    PROAuthenticationUser createUser(PROAuthenticationUser user) throws DaoException;
    PROAuthenticationUser updateUser(PROAuthenticationUser user);
    void deleteUser(PROAuthenticationUserPK pk) throws DaoException;
    void deleteAllUsersInEnv(int id);
    void addUserToGroup(PROAuthenticationUser user, PROAuthenticationGroup group) throws DaoException;
    void removeUserFromGroup(PROAuthenticationUser user, PROAuthenticationGroup group) throws DaoException;
    PROAuthenticationUser getUser(int userEnc) throws DaoException;
    PROAuthenticationUser getUser(int env, String login) throws DaoException;
    PROAuthenticationUser getUser(String environment, String login) throws DaoException;
	PROAuthenticationUser getUser(PROUser proUser) throws DaoException;

	/**
	 * Null logins, an empty array or a first element of null or "*" return every user belonging to
	 * the environment.
	 */
	List<PROAuthenticationUser> getUsersByEnvAndLogin(int id, String... logins);

	/**
	 * Empty when the user has no access record.
	 */
	Optional<AuthenticationUserAccess> getUserAccess(PROAuthenticationUser user) throws DaoException;

	AuthenticationUserAccess create(AuthenticationUserAccess userAccess) throws DaoException;

	AuthenticationUserAccess update(AuthenticationUserAccess userAccess);

	/**
	 * Finds the user holding the given authentication token.
	 */
	PROAuthenticationUser getUserByToken(String authToken) throws DaoException;
}
