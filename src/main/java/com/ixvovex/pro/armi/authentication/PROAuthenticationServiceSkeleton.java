/*
 * Declares the server side of authentication and account administration: tickets, second-factor
 * checks, environments, users, groups, API keys and authorizations. Only Login, GetTicketByToken
 * and GetEnvironmentList work without a PROTicket, and every other method takes the caller's
 * ticket first. DisableMFA, EnableMFA and Logout are void and declare no checked exceptions, while
 * all the others can throw TimeOutException or UserException.
 */
package com.ixvovex.pro.armi.authentication;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

import java.util.List;

/** Server side of the remote service registered as "PROAuthenticationService". */
public abstract class PROAuthenticationServiceSkeleton extends Skeleton {
	public abstract PROTicket Login(String dnsName, String environment, String username, String password) throws TimeOutException, UserException;

	public abstract void DisableMFA(PROTicket ticket);

	public abstract void EnableMFA(PROTicket ticket);

	public abstract String GetQRCodeUri(PROTicket ticket) throws TimeOutException, UserException;

	/**
	 * Takes an existing ticket plus a code and returns a PROTicket, so a login can happen in two
	 * steps: Login, then MFALogin.
	 */
	public abstract PROTicket MFALogin(PROTicket ticket, String code) throws TimeOutException, UserException;

	public abstract boolean isMFAAuthenticated(PROTicket ticket, String code) throws TimeOutException, UserException;

	public abstract boolean IsMFAEnabled(PROTicket ticket) throws TimeOutException, UserException;

	public abstract PROTicket RefreshTicket(PROTicket ticket) throws TimeOutException, UserException;

	/**
	 * Takes a deviceId as well as the ticket, and being void with no checked exceptions, it
	 * reports no outcome to the caller.
	 */
	public abstract void Logout(PROTicket ticket, String deviceId);

	public abstract PROTicket Impersonate(PROTicket ticket, PROUser user) throws TimeOutException, UserException;

	public abstract PROTicket GetTicketByToken(String dnsName, String token) throws TimeOutException, UserException;

	public abstract List<PROEnvInfo> GetEnvironmentList(String dnsName) throws TimeOutException, UserException;

	public abstract PROEnvInfo GetEnvironment(PROTicket ticket, String environment) throws TimeOutException, UserException;

	/**
	 * users and groups are string arrays scoped to one environment, whereas GetEntityInfo looks
	 * entities up by their int ids.
	 */
	public abstract List<PROEntInfo> GetEntityList(PROTicket ticket, String environment, String[] users, String[] groups) throws TimeOutException, UserException;

	public abstract List<PROEntInfo> GetEntityInfo(PROTicket ticket, int[] entities) throws TimeOutException, UserException;

	public abstract List<PROAPIKeyInfo> GetAPIKeyList(PROTicket ticket) throws TimeOutException, UserException;

	public abstract String[] GetAllAPIKeyScopes(PROTicket ticket) throws TimeOutException, UserException;

	/**
	 * Takes entity ids and a list of PROEntityAuthorization, and returns AuthorizationResult
	 * records, each pairing an entity id with an int result.
	 */
	public abstract List<AuthorizationResult> ApplyAuthorizations(PROTicket ticket, int[] entities, List<PROEntityAuthorization> authorizations) throws TimeOutException, UserException;

	/**
	 * Seeds the new environment with the given authorizations; UpdateEnvironment later takes a
	 * whole PROEnvInfo, including its authorization list.
	 */
	public abstract PROEnvInfo AddEnvironment(PROTicket ticket, String environment, String description, List<PROEntityAuthorization> authorizations) throws TimeOutException, UserException;

	public abstract PROEnvInfo UpdateEnvironment(PROTicket ticket, PROEnvInfo environment) throws TimeOutException, UserException;

	public abstract int RemoveEnvironment(PROTicket ticket, String environment) throws TimeOutException, UserException;

	public abstract int AssociateEnvironmentWithDomain(PROTicket ticket, String environment, String domainName) throws TimeOutException, UserException;

	public abstract int AssociateEnvironmentWithSaml(PROTicket ticket, String environment, String samlIdpUrl) throws TimeOutException, UserException;

	/**
	 * expiryDate is a string, and scopes is a string array of the same kind that
	 * GetAllAPIKeyScopes returns.
	 */
	public abstract PROAPIKeyInfo AddAPIKey(PROTicket ticket, String name, String expiryDate, String[] scopes) throws TimeOutException, UserException;

	public abstract PROAPIKeyInfo AddAppPublishingAPIKeyForAccount(PROTicket ticket, String targetAccountDNS, String name, String expiryDate) throws TimeOutException, UserException;

	public abstract int RemoveAPIKey(PROTicket ticket, String name) throws TimeOutException, UserException;

	public abstract int RemoveAppPublishingAPIKeyFromAccount(PROTicket ticket, String targetAccountDNS, String name) throws TimeOutException, UserException;

	public abstract PROTicket FillAPIKeyTicket(PROTicket ticket) throws TimeOutException, UserException;

	public abstract PROEntInfo AddGroup(PROTicket ticket, String environment, String group, String description) throws TimeOutException, UserException;

	public abstract int RemoveGroup(PROTicket ticket, PROGroup group) throws TimeOutException, UserException;

	public abstract int SetMaxUsersInGroup(PROTicket ticket, PROGroup group, int maxUsers) throws TimeOutException, UserException;

	/**
	 * PROUser carries the environment and username, while the full name, email and password travel
	 * as separate arguments that UpdateUserInfo and UpdatePassword change later.
	 */
	public abstract PROEntInfo AddUser(PROTicket ticket, PROUser user, String fullname, String email, String password) throws TimeOutException, UserException;

	public abstract int UpdatePassword(PROTicket ticket, PROUser user, String password) throws TimeOutException, UserException;

	public abstract PROEntInfo UpdateUserInfo(PROTicket ticket, PROUser user, String fullname, String email) throws TimeOutException, UserException;

	public abstract int RemoveUser(PROTicket ticket, PROUser user) throws TimeOutException, UserException;

	public abstract int AssociateUserGroup(PROTicket ticket, PROUser user, PROGroup group) throws TimeOutException, UserException;

	public abstract int DisassociateUserGroup(PROTicket ticket, PROUser user, PROGroup group) throws TimeOutException, UserException;
}
