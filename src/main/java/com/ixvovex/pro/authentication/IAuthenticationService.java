/*
 * Declares the authentication service contract: environments and their domain or SAML association,
 * groups, users and memberships, tickets from password login, domain identity, tokens or
 * impersonation, API keys and authorization changes. Most operations take the caller's PROTicket
 * as the first argument. Others, such as Login, GetDomainTicket, GetTicketByToken,
 * GetEnvironmentList and the app-publishing key methods, start without one. It also supplies
 * getReadForEveryone, a static helper that builds a default authorization list.
 */
package com.ixvovex.pro.authentication;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.AuthorizationResult;
import com.ixvovex.pro.armi.authentication.PROAPIKeyInfo;
import com.ixvovex.pro.armi.authentication.PROEntInfo;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROEnvInfo;
import com.ixvovex.pro.armi.authentication.PROGroup;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.authentication.data.Entity;
import com.ixvovex.pro.common.IxvovexDefs;
import com.ixvovex.pro.data.entities.PROAuthenticationEnvironment;

import java.util.ArrayList;
import java.util.List;

public interface IAuthenticationService {

	PROEnvInfo AddEnvironment(PROTicket ticket, String name, String description, List<PROEntityAuthorization> entAuths)
			throws TimeOutException, UserException;

	PROEnvInfo UpdateEnvironment(PROTicket ticket, PROEnvInfo env) throws TimeOutException, UserException;

	int RemoveEnvironment(PROTicket ticket, String name) throws TimeOutException, UserException;

	int AssociateEnvironmentWithDomain(PROTicket ticket, String name, String domain)
			throws TimeOutException, UserException;
	
	int AssociateEnvironmentWithSaml(PROTicket ticket, String environmentName, String samlMetadataUrl) throws TimeOutException, UserException;

	PROEntInfo AddGroup(PROTicket ticket, String environment, String groupName, String description)
			throws TimeOutException, UserException;

	int RemoveGroup(PROTicket ticket, PROGroup group) throws TimeOutException, UserException;

	void SetMaxUsersInGroup(PROTicket ticket, PROGroup group, int maxUsers) throws UserException;

	PROEntInfo AddUser(PROTicket ticket, PROUser user, String fullName, String email, String password)
			throws TimeOutException, UserException;

	int UpdatePassword(PROTicket ticket, PROUser user, String password) throws TimeOutException, UserException;

	PROEntInfo UpdateUserInfo(PROTicket ticket, PROUser user, String fullName, String email)
			throws TimeOutException, UserException;

	int RemoveUser(PROTicket ticket, PROUser user) throws TimeOutException, UserException;

	int AssociateUserGroup(PROTicket ticket, PROUser user, PROGroup group) throws TimeOutException, UserException;

	int DisassociateUserGroup(PROTicket ticket, PROUser user, PROGroup group) throws TimeOutException, UserException;

	PROTicket Login(String environment, String userName, String password) throws TimeOutException, UserException;

	PROTicket RefreshTicket(PROTicket ticket) throws TimeOutException, UserException;

	PROTicket Impersonate(PROTicket ticket, PROUser user) throws TimeOutException, UserException;

	PROTicket GetTicketByToken(String token) throws UserException;

	/**
	 * Receives an already resolved identity (domain, user name and groups) instead of a password
	 * or token.
	 */
	PROTicket GetDomainTicket(String domain, String userName, String[] userGroups) throws TimeOutException, UserException;

	/**
	 * Unlike GetDomainTicket, this may create the user in the given environment first, with the
	 * given full name and e-mail address.
	 */
	PROTicket getTicketAndCreateUserIfNeeded(
			PROAuthenticationEnvironment environment,
			String userName,
			String[] userGroups,
			String fullName,
			String email)
			throws TimeOutException, UserException;

	List<PROEnvInfo> GetEnvironmentList() throws TimeOutException, UserException;

	List<PROEntInfo> GetEntityList(PROTicket ticket, String environment, String[] userNames, String[] groupNames)
			throws TimeOutException, UserException;

	List<PROEntInfo> GetEntityInfo(PROTicket ticket, int[] entities) throws TimeOutException, UserException;

	PROAPIKeyInfo AddAPIKey(PROTicket ticket, String name, String expiryDate, String[] apikeyScopes, boolean readonly) throws TimeOutException, UserException;

	/**
	 * Unlike AddAPIKey, takes no ticket, scopes or read-only flag, only a name and an expiry
	 * string.
	 */
	PROAPIKeyInfo AddAppPublishingAPIKey(String name, String expiryDate) throws TimeOutException, UserException;

	String[] GetAllAPIKeyScopes(PROTicket ticket) throws UserException;

	List<PROAPIKeyInfo> GetAPIKeyList(PROTicket ticket)  throws TimeOutException, UserException;

	int RemoveAPIKey(PROTicket ticket, String name) throws TimeOutException, UserException;

	int RemoveAppPublishingAPIKey(String name) throws TimeOutException, UserException;

	/**
	 * Returns a ticket and declares no checked exception. By contrast, fillAPIKeyBasedTicket
	 * returns nothing and may throw UserException.
	 */
	PROTicket FillAPIKeyTicket(PROTicket ticket);

	List<AuthorizationResult> ApplyAuthorizations(PROTicket ticket, int[] entities, List<PROEntityAuthorization> auths)
			throws TimeOutException, UserException;

	boolean isAdminInSomeEnvironment(PROTicket ticket);

	PROEnvInfo getEnvironment(String environment) throws UserException;

	void fillAPIKeyBasedTicket(PROTicket ticket) throws UserException;

	/**
	 * Returns nothing, so a refusal can only show up as a UserException.
	 */
	void checkAPIKeyHasAuthorization(String apiKeyHash, IxvovexDefs.APIKeyScope scope) throws UserException;

	/**
	 * Builds the default authorization list: a single entry that grants value 4 to
	 * Entity.EVERYONE.
	 */
	static List<PROEntityAuthorization> getReadForEveryone() {
		final int everyone = Entity.EVERYONE;

		// 4 is the same flag value that PermissionService maps to PROMSG_PROS_NOAUTHBUCK_R and
		// PROMSG_PROS_NOAUTHOBJ_R.
		final int readonly = 4;
		List<PROEntityAuthorization> peaList = new ArrayList<>();
		PROEntityAuthorization pea = new PROEntityAuthorization();
		pea.entity = everyone;
		// false makes the entry a grant rather than a denial.
		pea.deny = false;
		pea.authorization = readonly;
		peaList.add(pea);
		// A new ArrayList is built on every call, so a caller that adds entries does not change
		// the list another caller receives.
		return peaList;
	}

	/**
	 * Records the log-out of the given device; no checked exception is declared.
	 */
	void Logout(String deviceId);
}
