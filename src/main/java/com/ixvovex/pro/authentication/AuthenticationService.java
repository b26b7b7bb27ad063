/*
 * Implements the authentication remote service on top of the user, group, environment and API key
 * services. Most operations follow the same order: look up the environment, user or group by name
 * or entity, check the caller against the environment's encoded ACL through PermissionService,
 * make the change, then raise a security event and log. Each log-on path (password, MFA step,
 * token, domain or SAML, API key, impersonation) ends in a ticketSupport call that builds or fills
 * the ticket from the PROUser that toPROUser makes. The only mutable state is the logonFailures
 * map, which verifyCredential and registerLogonFailure share across threads. DAO errors become
 * ServiceException, except "does not exist", which becomes a specific ExpectedUserException
 * through notFound.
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
import com.ixvovex.pro.authentication.data.Authorization;
import com.ixvovex.pro.authentication.data.Entity;
import com.ixvovex.pro.authentication.data.EntityAuthorization;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;
import com.ixvovex.pro.common.ApiKeyGenerator;
import com.ixvovex.pro.common.ITicketSupport;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.IxvovexDefs.APIKeyScope;
import com.ixvovex.pro.common.TicketTools;
import com.ixvovex.pro.common.utils.validation.GroupNameValidator;
import com.ixvovex.pro.common.utils.validation.InputValidationResult;
import com.ixvovex.pro.data.dao.IPROAuthenticationEnvironmentDao;
import com.ixvovex.pro.data.dao.IPROAuthenticationUserDao;
import com.ixvovex.pro.data.entities.PROAPIKey;
import com.ixvovex.pro.data.entities.PROAuthenticationEnvironment;
import com.ixvovex.pro.data.entities.PROAuthenticationEnvironmentPK;
import com.ixvovex.pro.data.entities.PROAuthenticationGroup;
import com.ixvovex.pro.data.entities.PROAuthenticationGroupPK;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROAuthenticationUserPK;
import com.ixvovex.pro.data.i18n.IMessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.exceptions.AuthorizationException;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.logging.security.APIKeyChangedSecurityEvent;
import com.ixvovex.pro.logging.security.AssociateEnvironmentWithAdSecurityEvent;
import com.ixvovex.pro.logging.security.AssociateEnvironmentWithSamlSecurityEvent;
import com.ixvovex.pro.logging.security.AuthorizationCheckFailedSecurityEvent;
import com.ixvovex.pro.logging.security.DisassociateEnvironmentSecurityEvent;
import com.ixvovex.pro.logging.security.EnvironmentChangedSecurityEvent;
import com.ixvovex.pro.logging.security.EnvironmentUpdatedSecurityEvent;
import com.ixvovex.pro.logging.security.GroupChangedSecurityEvent;
import com.ixvovex.pro.logging.security.SecurityEventHandler;
import com.ixvovex.pro.logging.security.UpdatePasswordSecurityEvent;
import com.ixvovex.pro.logging.security.UserAPIKeyLogonFailureSecurityEvent;
import com.ixvovex.pro.logging.security.UserAPIKeyLogonSecurityEvent;
import com.ixvovex.pro.logging.security.UserBlockedSecurityEvent;
import com.ixvovex.pro.logging.security.UserChangedSecurityEvent;
import com.ixvovex.pro.logging.security.UserDeletedSecurityEvent;
import com.ixvovex.pro.logging.security.UserGroupSecurityEvent;
import com.ixvovex.pro.logging.security.UserLogonFailureSecurityEvent;
import com.ixvovex.pro.logging.security.UserLogonSecurityEvent;
import com.ixvovex.pro.logging.security.UserLogoutSecurityEvent;
import com.ixvovex.pro.logging.security.UserTokenLogonFailureSecurityEvent;
import com.ixvovex.pro.logging.security.UserTokenLogonSecurityEvent;
import com.ixvovex.pro.service.user.APIKeyService;
import com.ixvovex.pro.service.user.EnvironmentService;
import com.ixvovex.pro.service.user.GroupService;
import com.ixvovex.pro.service.user.UserService;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Log-on, tickets, environments, groups, users, environment ACLs and API keys. It checks rights
 * and orchestrates TicketSupport (ticket signing, password digests) and the user, group,
 * environment and API key services, and raises the security events.
 * <p>
 * Rights: administering an environment (its groups, users, ACL and links) needs write (flag 8) on
 * the environment's ACL; reading its users and groups needs read (4). Adding and removing
 * environments needs write on the ROOT environment. The root administrator has every right.
 * <p>
 * A user with MFA active gets from Login a ticket that only serves the MFA step: its user entity
 * is MFA_PENDING_ENTITY (so it matches no ACL entry but everyone's) and it has no groups.
 * <p>
 * After MAX_LOGON_FAILURES failed log-ons in a row (wrong password or MFA code) a user is blocked
 * for LOGON_BLOCK_MILLIS. The count is kept in memory, per server.
 */
@Component
public class AuthenticationService implements IAuthenticationService {

	/** User entity of a ticket that still needs the MFA step. */
	static final int MFA_PENDING_ENTITY = -1;

	/**
	 * AddEnvironment and RemoveEnvironment check write on this environment's ACL, and it cannot be
	 * removed. It is also the base for new ids when no environment exists.
	 */
	private static final int ROOT_ENVIRONMENT_ID = 0;
	/** Highest environment id: 255 is the environment part of everyone (0xFFFFFF). */
	private static final int MAX_ENVIRONMENT_ID = 254;
	/** The administrators group of ROOT (seed data, master ticket). */
	private static final int ROOT_ADMIN_GROUP_ENTITY = 128;
	/** Entity that the default ACLs of IXVOVEX versions grant everything; never given to a group. */
	private static final int RESERVED_GROUP_ENTITY = 640;
	/**
	 * Keeps the part of an entity below its environment part, its id within the environment.
	 * nextUserEntity and nextGroupEntity take the maximum of these ids.
	 */
	private static final int LOCAL_ID_MASK = 0xFFFF;

	/**
	 * Every fresh ticket starts at this number, and RefreshTicket counts up from the previous
	 * ticket's number.
	 */
	private static final int FIRST_SEQUENCE_NUMBER = 1;

	/**
	 * Together with the next line: five consecutive failures block the user for 5 * 60 * 1000 =
	 * 300000 ms.
	 */
	private static final int MAX_LOGON_FAILURES = 5;
	private static final long LOGON_BLOCK_MILLIS = 5 * 60 * 1000L;

	/**
	 * Used both in the length check and in the refusal text.
	 */
	private static final int MIN_PASSWORD_LENGTH = 8;

	/** API keys of users may be valid for at most this many days; without a date they get this. */
	private static final int MAX_API_KEY_VALIDITY_DAYS = 365;

	/**
	 * Flags passed to PermissionService and AuthenticationHelper.hasAccess with an environment's
	 * ACL.
	 */
	private static final int READ = 4;
	private static final int WRITE = 8;

	/**
	 * Builds every ticket and password digest that this class hands out.
	 */
	@Inject
	private ITicketSupport ticketSupport;

	@Inject
	private UserService userService;

	@Inject
	private GroupService groupService;

	@Inject
	private EnvironmentService environmentService;

	@Inject
	private APIKeyService apiKeyService;

	/**
	 * Used directly only for full scans: GetEnvironmentList, the next environment id and
	 * isAdminInSomeEnvironment.
	 */
	@Inject
	private IPROAuthenticationEnvironmentDao environmentDao;

	/**
	 * Read in full by nextUserEntity to find the highest user id of an environment.
	 */
	@Inject
	private IPROAuthenticationUserDao userDao;

	/**
	 * ACL checks go through checkEnvironmentPermission. RemoveGroup also asks it whether a
	 * named-users group may be deleted.
	 */
	@Inject
	private PermissionService permissionService;

	@Inject
	private SecurityEventHandler securityEventHandler;

	@Inject
	private IMessageSupport messageSource;

	@InjectLogger
	private Logger logger;

	/**
	 * Keyed by user entity. It is a ConcurrentHashMap because log-ons of different users run at
	 * once, and each entry is also locked while it is read or changed. An entry is removed on a
	 * successful check and by RemoveUser.
	 */
	private final Map<Integer, LogonFailures> logonFailures = new ConcurrentHashMap<>();

	/**
	 * Mutable per-user counter, guarded by its own monitor.
	 */
	private static final class LogonFailures {
		/**
		 * Failures since the last success or the last block.
		 */
		private int count;
		/**
		 * Epoch milliseconds until which log-on is refused. The default 0 blocks nothing.
		 */
		private long blockedUntil;
	}

	// ---------------------------------------------------------------------------------------------
	// Static helpers
	// ---------------------------------------------------------------------------------------------

	/**
	 * True unless the ticket is the root administrator's (a missing ticket or user is not).
	 */
	public static boolean isNotRootAdmin(PROTicket ticket) {
		// Short-circuits, so AuthenticationHelper.isRootAdmin only ever sees a ticket that has a
		// user.
		return ticket == null || ticket.user == null || !AuthenticationHelper.isRootAdmin(ticket);
	}

	/**
	 * A null description becomes empty, and the stored encoded ACL is turned back into a list of
	 * entity authorizations.
	 */
	public static PROEnvInfo createPROEnvInfo(PROAuthenticationEnvironment environment) {
		PROEnvInfo info = new PROEnvInfo();
		info.id = environment.getPk().getId();
		info.name = environment.getEnvironment();
		info.description = StringUtils.defaultString(environment.getDescription());
		info.authorization = EntityAuthorizationList.createPROEntityAuthorizationList(environment.getAuthorization());
		return info;
	}

	// ---------------------------------------------------------------------------------------------
	// Log-on and tickets
	// ---------------------------------------------------------------------------------------------

	@Override
	@Transactional(readOnly = true)
	public PROTicket Login(String environment, String userName, String password) throws UserException {
		// An unknown environment is logged as a log-on failure and refused before any user lookup.
		PROAuthenticationEnvironment env = findLogonEnvironment(environment, userName);
		// The password check runs inside verifyCredential, so a wrong password counts toward
		// blocking and a blocked user is refused before the password is tested. The digest uses
		// the stored environment name, not the one typed.
		PROAuthenticationUser user = verifyCredential(env, userName, u -> passwordMatches(u, env, password),
				Message.PROMSG_PROAI_USRAUTH);
		// With MFA active the caller gets only the pending ticket, and no log-on event yet. The
		// full ticket and the event come from completeMfaLogon.
		if (user.isMfaActive()) {
			logger.info("User {}@{} needs the MFA step", user.getLogin(), env.getEnvironment());
			return createMfaPendingTicket(user, env.getEnvironment());
		}
		return logon(user, env.getEnvironment());
	}

	@Override
	@Transactional(readOnly = true)
	public PROTicket RefreshTicket(PROTicket ticket) throws UserException {
		// A pending MFA ticket is renewed as pending again, restarting at sequence 1, so
		// refreshing never skips the MFA step.
		if (isMfaPending(ticket)) {
			PROAuthenticationUser user = findTicketUser(ticket);
			return createMfaPendingTicket(user, environmentName(user));
		}
		// Refuses a pending MFA ticket and a ticket whose entity differs from the stored user's
		// entity.
		PROAuthenticationUser user = getLoggedOnUser(ticket);
		PROUser proUser = toPROUser(user, environmentName(user));
		// Example: refreshing a ticket with sequence 3 gives one with sequence 4.
		int sequenceNumber = ticket.sequenceNumber + 1;
		// Groups of a domain or SAML log-on come from the identity provider, not from the database
		PROTicket newTicket = ticket.useAD
				? ticketSupport.createNewTicketForValidatedUser(proUser, ticket.groups, sequenceNumber, true)
				: ticketSupport.createNewTicketForValidatedUser(proUser, sequenceNumber);
		// A refreshed ticket is always a full one.
		newTicket.mfa_required = false;
		return newTicket;
	}

	@Override
	@Transactional(readOnly = true)
	public PROTicket Impersonate(PROTicket ticket, PROUser u) throws UserException {
		// Called only for its refusals of pending MFA and mismatched tickets; the caller's record
		// is not used further.
		getLoggedOnUser(ticket);
		PROAuthenticationUser target = findUser(u);
		PROAuthenticationEnvironment env = findEnvironment(target.getEnv());
		// Impersonating the root administrator needs a root administrator caller, on top of write
		// on the target's environment.
		if (EntityAuthorization.isRootAdminEntity(target.getPk().getUserEnc())) {
			requireRootAdmin(ticket, Message.PROMSG_ACTION_NO_ACCESS, target.getLogin());
		}
		checkEnvironmentPermission(WRITE, env, ticket, Message.PROMSG_PROAI_AUTHENV_W);
		logger.info("User {}@{} impersonates {}@{}", ticket.user.username, ticket.user.environment, target.getLogin(),
				env.getEnvironment());
		// Gives a first-sequence ticket for the target. No log-on security event is raised, only
		// the log line above.
		return createTicket(target, env.getEnvironment());
	}

	@Override
	@Transactional(readOnly = true)
	public PROTicket GetTicketByToken(String token) throws UserException {
		PROAuthenticationUser user = null;
		// An empty token skips the lookup, and any DAO error counts as no user. Both cases end in
		// the same failure event and refusal.
		if (StringUtils.isNotEmpty(token)) {
			try {
				user = userService.getUserByToken(token);
			} catch (DaoException e) {
				logger.debug("No user with this token: {}", e.getErrorCode());
			}
		}
		if (user == null) {
			securityEventHandler.handleEvent(new UserTokenLogonFailureSecurityEvent(token));
			throw refusal(Message.PROMSG_PROAI_INVALID_TOKEN);
		}
		String envName = environmentName(user);
		securityEventHandler.handleEvent(new UserTokenLogonSecurityEvent(token, user.getLogin(), envName));
		return createTicket(user, envName);
	}

	/**
	 * The user is the one the domain authenticated: the environment linked to the domain gets the
	 * user (created on first log-on) and the ticket has the environment's groups that the domain
	 * named.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public PROTicket GetDomainTicket(String domain, String userName, String[] userGroups) throws UserException {
		PROAuthenticationEnvironment env;
		try {
			// Any DAO error, not only "not found", is reported as an unlinked domain.
			env = environmentService.getEnvByDomain(domain);
		} catch (DaoException e) {
			securityEventHandler.handleEvent(new UserLogonFailureSecurityEvent(userName, domain, Message.PROMSG_PROAI_ENVDOMAINNEXIST.getDescription()));
			throw refusal(Message.PROMSG_PROAI_ENVDOMAINNEXIST, domain);
		}
		// Checked here so that a domain log-on without groups gets its own message. externalLogon
		// would also refuse it, with PROMSG_PROAI_NOGROUPMEMBERSHIP.
		if (userGroups == null || userGroups.length == 0) {
			securityEventHandler.handleEvent(new UserLogonFailureSecurityEvent(userName, env.getEnvironment(), Message.PROMSG_PROAI_ADNOGROUPS.getDescription()));
			throw refusal(Message.PROMSG_PROAI_ADNOGROUPS, userName);
		}
		// A new user gets the user name as full name and an empty e-mail.
		return externalLogon(env, userName, userGroups, userName, "");
	}

	/**
	 * Log-on of a user the SAML identity provider authenticated; see GetDomainTicket.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public PROTicket getTicketAndCreateUserIfNeeded(PROAuthenticationEnvironment environment, String userName,
			String[] userGroups, String fullName, String email) throws UserException {
		// Unlike GetDomainTicket, null or empty groups are not refused up front: externalLogon
		// then matches no group and refuses with PROMSG_PROAI_NOGROUPMEMBERSHIP.
		return externalLogon(environment, userName, userGroups, fullName, email);
	}

	/**
	 * Tickets are not kept on the server, so this only records the log-out.
	 */
	@Override
	public void Logout(String deviceId) {
		securityEventHandler.handleEvent(new UserLogoutSecurityEvent(deviceId));
	}

	// ---------------------------------------------------------------------------------------------
	// Members for the MFA service
	// ---------------------------------------------------------------------------------------------

	/**
	 * The user of a ticket that completed log-on (not one waiting for the MFA step).
	 */
	public PROAuthenticationUser getLoggedOnUser(PROTicket ticket) throws UserException {
		// Checked first, because a pending ticket's entity MFA_PENDING_ENTITY would otherwise fail
		// the entity comparison below with a less precise message.
		if (isMfaPending(ticket)) {
			throw refusal(Message.PROMSG_PROAI_USRAUTHMFA, ticket.user.username);
		}
		PROAuthenticationUser user = findTicketUser(ticket);
		// A ticket whose user has another entity in the database is treated as invalid. This
		// covers a user that was removed and created again under the same login.
		if (user.getPk().getUserEnc() != ticket.user.entity) {
			throw refusal(Message.PROMSG_PROAI_BADREQINVTKT, ticket.user.username);
		}
		return user;
	}

	/**
	 * Checks one log-on step (password, MFA code) of a user: refuses unknown and blocked users and,
	 * counting it as a failed log-on, a failing check (with the given message).
	 */
	@Transactional(readOnly = true)
	public PROAuthenticationUser verifyCredential(String environment, String userName,
			Predicate<PROAuthenticationUser> check, Message failure) throws UserException {
		// Resolves the environment by name first, with its own failure event, and then runs the
		// shared check.
		return verifyCredential(findLogonEnvironment(environment, userName), userName, check, failure);
	}

	/**
	 * The final ticket for the user of the ticket (from Login) if the MFA code check passes.
	 */
	@Transactional(readOnly = true)
	public PROTicket completeMfaLogon(PROTicket ticket, Predicate<PROAuthenticationUser> codeCheck) throws UserException {
		// The user is looked up again by the environment and name carried in the pending ticket,
		// so its entity of -1 plays no part. A wrong code counts toward blocking like a wrong
		// password, and a blocked user is refused before the code is tested.
		PROAuthenticationUser user = verifyCredential(ticket.user.environment, ticket.user.username, codeCheck,
				Message.PROMSG_PROAI_USRAUTHMFA);
		// environmentName reads the stored environment name, so the final ticket carries it as
		// stored rather than as typed at log-on.
		return logon(user, environmentName(user));
	}

	// ---------------------------------------------------------------------------------------------
	// Environments
	// ---------------------------------------------------------------------------------------------

	@Override
	@Transactional(readOnly = true)
	public List<PROEnvInfo> GetEnvironmentList() {
		// Takes no ticket and checks no rights: every environment is returned with its ACL.
		return environmentDao.getAll().stream().map(AuthenticationService::createPROEnvInfo).collect(Collectors.toList());
	}

	@Override
	@Transactional(readOnly = true)
	public PROEnvInfo getEnvironment(String environment) throws UserException {
		return createPROEnvInfo(findEnvironment(environment));
	}

	/**
	 * Without authorizations the new environment grants the caller everything.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public PROEnvInfo AddEnvironment(PROTicket ticket, String name, String description, List<PROEntityAuthorization> entAuths)
			throws UserException {
		// Adding needs write on ROOT's ACL; rights on other environments do not count.
		checkEnvironmentPermission(WRITE, findEnvironment(ROOT_ENVIRONMENT_ID), ticket, Message.PROMSG_PROAI_AUTHENV_W);
		validateName(name);
		// The name clash is checked before the id, so a duplicate name gets PROMSG_PROAI_ENVEXIST
		// even when ids have run out.
		if (environmentExists(name)) {
			throw refusal(Message.PROMSG_PROAI_ENVEXIST, name);
		}
		// Ids are not reused: the new id is one above the highest existing id, even when lower ids
		// are free. Example: with ids 0, 1 and 5 the new id is 6; with no environment it is 0 + 1
		// = 1.
		int id = environmentDao.getAll().stream().mapToInt(e -> e.getPk().getId()).max().orElse(ROOT_ENVIRONMENT_ID) + 1;
		// Because ids only go up, reaching the limit refuses every later addition, even after
		// removals below it.
		if (id > MAX_ENVIRONMENT_ID) {
			throw new ServiceException(Message.PROMSG_PROAI_ENVADDERR.getCode(), messageSource.getMessage(Message.PROMSG_PROAI_ENVADDERR, name));
		}
		// The default grant goes to the caller's own user entity, not to the caller's groups.
		EntityAuthorizationList authList = entAuths == null || entAuths.isEmpty()
				? new EntityAuthorizationList(new Entity(ticket.user.entity), new Authorization(true, true, true))
				: new EntityAuthorizationList(entAuths);

		PROAuthenticationEnvironment env = new PROAuthenticationEnvironment();
		env.setPk(new PROAuthenticationEnvironmentPK(id));
		env.setEnvironment(name);
		env.setDescription(StringUtils.defaultString(description));
		env.setAuthorization(authList.encode());
		// A new environment is never the default one.
		env.setDefault(false);
		try {
			environmentService.createEnvironment(env);
		} catch (DaoException e) {
			throw toServiceException(e);
		}
		securityEventHandler.handleEvent(EnvironmentChangedSecurityEvent.environmentCreated(name));
		logger.info(messageSource.getMessage(Message.PROMSG_PROAI_ENVADD, name));
		return createPROEnvInfo(env);
	}

	/**
	 * Updates the description and the authorizations (when given) of the environment named
	 * env.name.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public PROEnvInfo UpdateEnvironment(PROTicket ticket, PROEnvInfo envInfo) throws UserException {
		PROAuthenticationEnvironment env = findEnvironment(envInfo.name);
		checkEnvironmentPermission(WRITE, env, ticket, Message.PROMSG_PROAI_AUTHENV_W);
		// Only null leaves a field unchanged. An empty description is stored as given.
		if (envInfo.description != null) {
			env.setDescription(envInfo.description);
		}
		// An empty list is encoded and stored like any other list. The environment is found by
		// envInfo.name only, so its name cannot be changed here and envInfo.id is ignored.
		if (envInfo.authorization != null) {
			env.setAuthorization(new EntityAuthorizationList(envInfo.authorization).encode());
		}
		environmentService.updateEnvironment(env);
		securityEventHandler.handleEvent(new EnvironmentUpdatedSecurityEvent(env.getEnvironment(), env.isDefault()));
		logger.info(messageSource.getMessage(Message.PROMSG_PROAI_ENVUPDT, env.getEnvironment()));
		return createPROEnvInfo(env);
	}

	/**
	 * Removes the environment with its users and groups.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public int RemoveEnvironment(PROTicket ticket, String name) throws UserException {
		PROAuthenticationEnvironment env = findEnvironment(name);
		int id = env.getPk().getId();
		// Refused before the rights check, so not even the root administrator can remove ROOT.
		if (id == ROOT_ENVIRONMENT_ID) {
			throw refusal(Message.PROMSG_PROAI_ENVDELSYS, name);
		}
		// Removing needs write on ROOT's ACL, not on the environment being removed.
		checkEnvironmentPermission(WRITE, findEnvironment(ROOT_ENVIRONMENT_ID), ticket, Message.PROMSG_PROAI_AUTHENV_W);
		// Users are deleted first, then groups, then the environment itself. A DaoException
		// becomes a ServiceException, which is a UserException, so rollbackFor undoes the
		// deletions that already ran.
		try {
			userService.deleteAllUsersInEnv(id);
			groupService.deleteAllGroupsInEnv(id);
			environmentService.deleteEnvironment(id);
		} catch (DaoException e) {
			throw toServiceException(e);
		}
		securityEventHandler.handleEvent(EnvironmentChangedSecurityEvent.environmentDeleted(env.getEnvironment()));
		logger.info(messageSource.getMessage(Message.PROMSG_PROAI_ENVDEL, env.getEnvironment()));
		// Always 0 on success; failures are thrown.
		return 0;
	}

	/**
	 * Links the environment to a Windows domain; an empty domain removes the link.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public int AssociateEnvironmentWithDomain(PROTicket ticket, String name, String domain) throws UserException {
		PROAuthenticationEnvironment env = findEnvironment(name);
		checkEnvironmentPermission(WRITE, env, ticket, Message.PROMSG_PROAI_AUTHENV_W);
		// An empty domain only unlinks. When nothing was linked, nothing is stored and no event is
		// raised.
		if (StringUtils.isEmpty(domain)) {
			if (StringUtils.isNotEmpty(env.getLinkedDomain())) {
				env.setLinkedDomain(null);
				environmentService.updateEnvironment(env);
				securityEventHandler.handleEvent(DisassociateEnvironmentSecurityEvent.disassociateAd(env.getEnvironment()));
			}
			return 0;
		}
		// An environment has at most one identity provider link: a SAML link must be removed
		// before a domain link can be set, and AssociateEnvironmentWithSaml applies the reverse
		// rule.
		if (StringUtils.isNotEmpty(env.getSamlMetadataUrl())) {
			throw refusal(Message.PROMSG_PROAI_ALREADY_SAML, env.getEnvironment());
		}
		try {
			// A domain already linked to another environment is refused. Linking the same domain
			// to the same environment again passes and is stored again.
			PROAuthenticationEnvironment linked = environmentService.getEnvByDomain(domain);
			if (linked.getPk().getId() != env.getPk().getId()) {
				throw refusal(Message.PROMSG_PROAI_ENVDOMAINEXISTS, domain, linked.getEnvironment());
			}
		} catch (DaoException e) {
			// Only "not found" means the domain is free. Any other DAO error is reported as a
			// clash, with an empty environment name.
			if (!isNotFound(e)) {
				throw refusal(Message.PROMSG_PROAI_ENVDOMAINEXISTS, domain, "");
			}
		}
		env.setLinkedDomain(domain);
		environmentService.updateEnvironment(env);
		securityEventHandler.handleEvent(new AssociateEnvironmentWithAdSecurityEvent(env.getEnvironment(), domain));
		logger.info(messageSource.getMessage(Message.PROMSG_PROAI_ENVADDDOMAIN, env.getEnvironment(), domain));
		return 0;
	}

	/**
	 * Links the environment to a SAML identity provider (its metadata URL); an empty URL removes
	 * the link.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public int AssociateEnvironmentWithSaml(PROTicket ticket, String environmentName, String samlMetadataUrl) throws UserException {
		PROAuthenticationEnvironment env = findEnvironment(environmentName);
		checkEnvironmentPermission(WRITE, env, ticket, Message.PROMSG_PROAI_AUTHENV_W);
		if (StringUtils.isEmpty(samlMetadataUrl)) {
			if (StringUtils.isNotEmpty(env.getSamlMetadataUrl())) {
				env.setSamlMetadataUrl(null);
				environmentService.updateEnvironment(env);
				securityEventHandler.handleEvent(DisassociateEnvironmentSecurityEvent.disassociateSaml(env.getEnvironment()));
			}
			return 0;
		}
		if (StringUtils.isNotEmpty(env.getLinkedDomain())) {
			throw refusal(Message.PROMSG_PROAI_ALREADY_AD, env.getEnvironment());
		}
		// Unlike the domain link, the URL is not checked against other environments' links, and no
		// log line is written.
		env.setSamlMetadataUrl(samlMetadataUrl);
		environmentService.updateEnvironment(env);
		securityEventHandler.handleEvent(new AssociateEnvironmentWithSamlSecurityEvent(env.getEnvironment(), samlMetadataUrl));
		return 0;
	}

	/**
	 * Sets the ACL of environments. Each entity must be the entity of a whole environment
	 * (Entity.forEnvironment); its result is 0 or the error code.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public List<AuthorizationResult> ApplyAuthorizations(PROTicket ticket, int[] entities, List<PROEntityAuthorization> auths) {
		// Encoded once, so every accepted environment stores exactly the same ACL.
		String encoded = new EntityAuthorizationList(auths).encode();
		List<AuthorizationResult> results = new ArrayList<>();
		if (entities == null) {
			return results;
		}
		for (int entityNumber : entities) {
			AuthorizationResult result = new AuthorizationResult();
			result.entity = entityNumber;
			Entity entity = new Entity(entityNumber);
			// Only whole environments other than everyone are accepted. Users, groups and everyone
			// get PROMSG_PROAI_INVAUTHIDX in their result.
			if (!entity.isEnvironment() || entityNumber == Entity.EVERYONE) {
				result.result = Message.PROMSG_PROAI_INVAUTHIDX.getCode();
			} else {
				// A refusal or a missing environment is caught for each entity, so the remaining
				// entities are still processed. Because the exception is caught, the transaction
				// is not rolled back and the environments already updated keep their new ACL.
				try {
					PROAuthenticationEnvironment env = findEnvironment(entity.getEnvironment());
					checkEnvironmentPermission(WRITE, env, ticket, Message.PROMSG_PROAI_AUTHENV_W);
					env.setAuthorization(encoded);
					environmentService.updateEnvironment(env);
					securityEventHandler.handleEvent(new EnvironmentUpdatedSecurityEvent(env.getEnvironment(), env.isDefault()));
					result.result = 0;
				} catch (UserException e) {
					result.result = e.getErrorCode();
				}
			}
			results.add(result);
		}
		return results;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean isAdminInSomeEnvironment(PROTicket ticket) {
		// False when no environment exists. No security event is raised for the environments where
		// the check fails.
		return environmentDao.getAll().stream().anyMatch(e -> AuthenticationHelper.hasAccess(WRITE, e.getAuthorization(), ticket));
	}

	// ---------------------------------------------------------------------------------------------
	// Groups
	// ---------------------------------------------------------------------------------------------

	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public PROEntInfo AddGroup(PROTicket ticket, String environment, String groupName, String description) throws UserException {
		PROAuthenticationEnvironment env = findEnvironment(environment);
		checkEnvironmentPermission(WRITE, env, ticket, Message.PROMSG_PROAI_AUTHGROUP_W);
		validateName(groupName);
		int envId = env.getPk().getId();
		try {
			// Finding the group means a duplicate. The refusal thrown here is not a DaoException,
			// so the catch below lets it through.
			groupService.getGroup(envId, groupName);
			throw refusal(Message.PROMSG_PROAI_GRPEXIST, groupName);
		} catch (DaoException e) {
			// Only "not found" lets the creation go on; any other DAO error ends the call.
			if (!isNotFound(e)) {
				throw toServiceException(e);
			}
		}
		PROAuthenticationGroup group = new PROAuthenticationGroup();
		// The entity comes from the groups already in this environment; see nextGroupEntity.
		group.setPk(new PROAuthenticationGroupPK(nextGroupEntity(envId, groupName)));
		group.setEnv(envId);
		group.setUsrgroup(groupName);
		// -1 means no user limit, so a new group is never a named-users group.
		group.setMaxUsers(-1);
		try {
			groupService.createGroup(group);
		} catch (DaoException e) {
			throw toServiceException(e);
		}
		securityEventHandler.handleEvent(GroupChangedSecurityEvent.groupCreated(groupName, env.getEnvironment()));
		logger.info(messageSource.getMessage(Message.PROMSG_PROAI_GRPADD, groupName, env.getEnvironment()));
		return createEntInfo(group, createPROEnvInfo(env));
	}

	/**
	 * Its members are taken out first; a member whose only group it is keeps it, and the removal
	 * fails (PROMSG_PROAI_LASTGROUP). A group with a maximum number of users (named users) only the
	 * root administrator may remove.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public int RemoveGroup(PROTicket ticket, PROGroup g) throws UserException {
		PROAuthenticationGroup group = findGroup(g);
		PROAuthenticationEnvironment env = findEnvironment(group.getEnv());
		checkEnvironmentPermission(WRITE, env, ticket, Message.PROMSG_PROAI_AUTHGROUP_W);
		int groupEntity = group.getPk().getGrpEnc();
		// Entity 128 cannot be removed by anyone, the root administrator included.
		if (groupEntity == ROOT_ADMIN_GROUP_ENTITY) {
			throw refusal(Message.PROMSG_PROAI_GRPDELSYS, group.getUsrgroup());
		}
		// A maximum of 0 or more marks a named-users group.
		if (group.getMaxUsers() >= 0) {
			String message = messageSource.getMessage(Message.PROMSG_PROAI_CANNOT_DELETE_NAMED_USERS_GROUP, group.getUsrgroup());
			permissionService.checkCanDeleteNamedUsersGroup(ticket, Message.PROMSG_PROAI_CANNOT_DELETE_NAMED_USERS_GROUP.getCode(),
					message, message);
		}
		try {
			// Members are detached before the group row is deleted. A failure in either step rolls
			// back both, since ServiceException is a UserException.
			groupService.disassociateUsersFromGroup(group);
			groupService.deleteGroup(groupEntity);
		} catch (DaoException e) {
			throw toServiceException(e);
		}
		securityEventHandler.handleEvent(GroupChangedSecurityEvent.groupDeleted(group.getUsrgroup(), env.getEnvironment()));
		logger.info(messageSource.getMessage(Message.PROMSG_PROAI_GRPDEL, group.getUsrgroup(), env.getEnvironment()));
		return 0;
	}

	/**
	 * Only the root administrator may set it; a negative maximum means no limit.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public void SetMaxUsersInGroup(PROTicket ticket, PROGroup g, int maxUsers) throws UserException {
		// Checked before the group lookup, so a caller who is not root administrator is refused
		// even for a group that does not exist.
		requireRootAdmin(ticket, Message.PROMSG_PROAI_CANNOT_SET_MAX_USERS, g.groupname);
		PROAuthenticationGroup group = findGroup(g);
		try {
			groupService.setMaxUsersInGroup(group, maxUsers);
		} catch (DaoException e) {
			throw toServiceException(e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Users
	// ---------------------------------------------------------------------------------------------

	/**
	 * The password must have at least MIN_PASSWORD_LENGTH characters with a letter, a digit and
	 * another symbol; in an environment linked to a domain or SAML it may be empty (no password
	 * log-on). The e-mail address is not stored.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public PROEntInfo AddUser(PROTicket ticket, PROUser u, String fullName, String email, String password) throws UserException {
		PROAuthenticationEnvironment env = findEnvironment(u.environment);
		checkEnvironmentPermission(WRITE, env, ticket, Message.PROMSG_PROAI_AUTHENV_W);
		validateName(u.username);
		int envId = env.getPk().getId();
		try {
			userService.getUser(envId, u.username);
			throw refusal(Message.PROMSG_PROAI_USREXIST, u.username);
		} catch (DaoException e) {
			if (!isNotFound(e)) {
				throw toServiceException(e);
			}
		}
		// An empty digest means no password log-on, because passwordMatches refuses when the
		// stored password is empty.
		String digest = "";
		// Users of an environment linked to a domain or SAML may have no password. A password
		// given for them must still pass the policy.
		boolean external = StringUtils.isNotEmpty(env.getLinkedDomain()) || StringUtils.isNotEmpty(env.getSamlMetadataUrl());
		if (!external || StringUtils.isNotEmpty(password)) {
			checkPasswordPolicy(password);
			digest = passwordDigest(env.getEnvironment(), u.username, password);
		}
		// The new user joins no group here.
		PROAuthenticationUser user = newUser(envId, u.username, fullName, digest);
		// The e-mail reaches only the security event.
		securityEventHandler.handleEvent(UserChangedSecurityEvent.userCreated(user.getLogin(), env.getEnvironment(), fullName, email));
		logger.info(messageSource.getMessage(Message.PROMSG_PROAI_USRADD, user.getLogin(), env.getEnvironment()));
		return createEntInfo(user, createPROEnvInfo(env));
	}

	/**
	 * A user may change the own password; others need write on the user's environment.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public int UpdatePassword(PROTicket ticket, PROUser u, String password) throws UserException {
		PROAuthenticationUser user = findUser(u);
		PROAuthenticationEnvironment env = findEnvironment(user.getEnv());
		// Changing one's own password needs no ACL right; see checkSelfOrAdministrator.
		checkSelfOrAdministrator(ticket, user, env);
		// The policy applies in every environment, including linked ones where AddUser would allow
		// an empty password.
		checkPasswordPolicy(password);
		// Digest of the stored login and environment name, the same inputs that passwordMatches
		// uses at log-on.
		user.setPassword(passwordDigest(env.getEnvironment(), user.getLogin(), password));
		userService.updateUser(user);
		securityEventHandler.handleEvent(new UpdatePasswordSecurityEvent(user.getLogin(), env.getEnvironment()));
		logger.info(messageSource.getMessage(Message.PROMSG_PROAI_USRPASS, user.getLogin(), env.getEnvironment()));
		return 0;
	}

	/**
	 * Sets the full name; the e-mail address is not stored.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public PROEntInfo UpdateUserInfo(PROTicket ticket, PROUser u, String fullName, String email) throws UserException {
		PROAuthenticationUser user = findUser(u);
		PROAuthenticationEnvironment env = findEnvironment(user.getEnv());
		checkSelfOrAdministrator(ticket, user, env);
		// A null full name skips the update, but the event and the log line are still produced.
		if (fullName != null) {
			user.setName(fullName);
			userService.updateUser(user);
		}
		securityEventHandler.handleEvent(UserChangedSecurityEvent.userModified(user.getLogin(), env.getEnvironment(), fullName, email));
		logger.info(messageSource.getMessage(Message.PROMSG_PROAI_USRINFO, user.getLogin(), env.getEnvironment()));
		return createEntInfo(user, createPROEnvInfo(env));
	}

	/**
	 * Its data passes to the root administrator; the root administrator and the caller cannot be
	 * removed.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public int RemoveUser(PROTicket ticket, PROUser u) throws UserException {
		PROAuthenticationUser user = findUser(u);
		PROAuthenticationEnvironment env = findEnvironment(user.getEnv());
		int userEntity = user.getPk().getUserEnc();
		// Refused before any rights check.
		if (EntityAuthorization.isRootAdminEntity(userEntity)) {
			throw refusal(Message.PROMSG_PROAI_USRDELSYS, user.getLogin());
		}
		// Compared by entity: a caller cannot remove themselves, whatever their rights.
		if (ticket.user != null && ticket.user.entity == userEntity) {
			throw refusal(Message.PROMSG_PROAI_USRDELSELF, user.getLogin());
		}
		checkEnvironmentPermission(WRITE, env, ticket, Message.PROMSG_PROAI_AUTHENV_W);
		try {
			userService.deleteUser(user.getPk());
		} catch (DaoException e) {
			throw toServiceException(e);
		}
		// Drops any failure count. nextUserEntity can give this entity to a new user when it was
		// the highest in its environment, and that user must start with a clean count.
		logonFailures.remove(userEntity);
		securityEventHandler.handleEvent(new UserDeletedSecurityEvent(user.getLogin(), env.getEnvironment()));
		logger.info(messageSource.getMessage(Message.PROMSG_PROAI_USRDEL, user.getLogin(), env.getEnvironment()));
		return 0;
	}

	/**
	 * Needs write on the group's environment; the user may be of another environment.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public int AssociateUserGroup(PROTicket ticket, PROUser u, PROGroup g) throws UserException {
		PROAuthenticationUser user = findUser(u);
		PROAuthenticationGroup group = findGroup(g);
		PROAuthenticationEnvironment groupEnv = findEnvironment(group.getEnv());
		// Only the group's environment is checked; the user may belong to another environment.
		checkEnvironmentPermission(WRITE, groupEnv, ticket, Message.PROMSG_PROAI_AUTHGROUP_W);
		try {
			userService.addUserToGroup(user, group);
		} catch (DaoException e) {
			throw toServiceException(e);
		}
		// The event names both the user's and the group's environment, since the two may differ.
		securityEventHandler.handleEvent(UserGroupSecurityEvent.AssociateUserGroupSecurityEvent(user.getLogin(),
				environmentName(user), group.getUsrgroup(), groupEnv.getEnvironment()));
		logger.info(messageSource.getMessage(Message.PROMSG_PROAI_USRGRPASSOC, user.getLogin(), group.getUsrgroup()));
		return 0;
	}

	/**
	 * A user keeps at least one group (PROMSG_PROAI_LASTGROUP).
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public int DisassociateUserGroup(PROTicket ticket, PROUser u, PROGroup g) throws UserException {
		PROAuthenticationUser user = findUser(u);
		PROAuthenticationGroup group = findGroup(g);
		PROAuthenticationEnvironment groupEnv = findEnvironment(group.getEnv());
		checkEnvironmentPermission(WRITE, groupEnv, ticket, Message.PROMSG_PROAI_AUTHGROUP_W);
		try {
			userService.removeUserFromGroup(user, group);
		} catch (DaoException e) {
			throw toServiceException(e);
		}
		securityEventHandler.handleEvent(UserGroupSecurityEvent.DisassociateUserGroupSecurityEvent(user.getLogin(),
				environmentName(user), group.getUsrgroup(), groupEnv.getEnvironment()));
		logger.info(messageSource.getMessage(Message.PROMSG_PROAI_USRGRPDISASSOC, user.getLogin(), group.getUsrgroup()));
		return 0;
	}

	/**
	 * The users (userNames) and groups (groupNames) of the environment; null leaves out that kind,
	 * an empty array or "*" lists all of it. The users include members of its groups from other
	 * environments. Needs read on the environment.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<PROEntInfo> GetEntityList(PROTicket ticket, String environment, String[] userNames, String[] groupNames)
			throws UserException {
		PROAuthenticationEnvironment env = findEnvironment(environment);
		checkEnvironmentPermission(READ, env, ticket, Message.PROMSG_PROAI_AUTHENV_R);
		int envId = env.getPk().getId();
		// Caches environment infos by id, so users from other environments build each
		// environment's info only once.
		Map<Integer, PROEnvInfo> envInfos = new HashMap<>();
		envInfos.put(envId, createPROEnvInfo(env));
		List<PROEntInfo> result = new ArrayList<>();
		if (userNames != null) {
			for (PROAuthenticationUser user : userService.getUsersByEnvAndLogin(envId, userNames)) {
				// environmentInfo may load another environment. If that environment is missing,
				// the whole call ends with a refusal.
				result.add(createEntInfo(user, environmentInfo(user.getEnv(), envInfos)));
			}
		}
		if (groupNames != null) {
			for (PROAuthenticationGroup group : groupService.getGroupsByEnvAndName(envId, groupNames)) {
				// The groups all belong to this environment, so its cached info is used directly.
				result.add(createEntInfo(group, envInfos.get(envId)));
			}
		}
		return result;
	}

	/**
	 * Users, groups and whole environments by entity number; unknown ones are left out. Besides the
	 * caller and the caller's groups, an entity needs read on its environment.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<PROEntInfo> GetEntityInfo(PROTicket ticket, int[] entities) throws UserException {
		List<PROEntInfo> result = new ArrayList<>();
		if (entities == null) {
			return result;
		}
		Map<Integer, PROEnvInfo> envInfos = new HashMap<>();
		for (int entityNumber : entities) {
			Entity entity = new Entity(entityNumber);
			// Skips numbers that are neither a user, a group nor a whole environment, and skips
			// everyone.
			if (!entity.isUser() && !entity.isGroup() && (!entity.isEnvironment() || entityNumber == Entity.EVERYONE)) {
				continue;
			}
			PROAuthenticationEnvironment env;
			// An entity whose environment does not exist is skipped silently, before any rights
			// check.
			try {
				env = environmentService.getEnvironment(entity.getEnvironment());
			} catch (DaoException e) {
				continue;
			}
			// Callers may always read their own user and their own groups. Any other entity needs
			// read on its environment, and a refusal ends the whole call instead of skipping that
			// entity.
			boolean own = ticket.user != null && ticket.user.entity == entityNumber
					|| ticket.groups != null && Arrays.stream(ticket.groups).anyMatch(group -> group == entityNumber);
			if (!own) {
				checkEnvironmentPermission(READ, env, ticket, Message.PROMSG_PROAI_AUTHUSER_R);
			}
			// Each environment's info is built once and shared by all its entities in the result.
			PROEnvInfo envInfo = envInfos.computeIfAbsent(env.getPk().getId(), id -> createPROEnvInfo(env));
			try {
				if (entity.isUser()) {
					result.add(createEntInfo(userService.getUser(entityNumber), envInfo));
				} else if (entity.isGroup()) {
					result.add(createEntInfo(groupService.getGroup(entityNumber), envInfo));
				} else {
					PROEntInfo info = new PROEntInfo();
					info.entity = entityNumber;
					info.name = env.getEnvironment();
					info.environment = envInfo;
					info.fullname = "";
					info.email = "";
					info.description = StringUtils.defaultString(env.getDescription());
					result.add(info);
				}
			} catch (DaoException e) {
				// A user or group that does not exist is skipped and only logged at debug level,
				// after the rights check has already passed.
				logger.debug("No entity {}", entityNumber);
			}
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	// API keys
	// ---------------------------------------------------------------------------------------------

	/**
	 * A key of the caller with the given scopes (IxvovexDefs.APIKeyScope names). The expiry date is
	 * yyyy-MM-dd, from today to MAX_API_KEY_VALIDITY_DAYS ahead (that far when empty). The key
	 * itself is only in the answer; the database has its hash. A read-only key is one PRO keeps
	 * for itself (not listed).
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public PROAPIKeyInfo AddAPIKey(PROTicket ticket, String name, String expiryDate, String[] apikeyScopes, boolean readonly)
			throws UserException {
		// Pending MFA tickets and mismatched tickets cannot create keys.
		PROAuthenticationUser user = getLoggedOnUser(ticket);
		// Example: on day D, a blank date gives D+365, D itself and D+365 are accepted, and D+366
		// or D-1 are refused.
		LocalDate expiry = parseExpiryDate(expiryDate, false);
		// An unknown scope name refuses the whole call before anything is stored. No names give a
		// mask of 0.
		return createAPIKey(user, name, expiry, scopeMask(apikeyScopes), readonly);
	}

	/**
	 * A key with scope PublishApp for publishing apps into this account, owned by the root
	 * administrator and kept out of the key lists. An empty expiry date means it does not expire.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public PROAPIKeyInfo AddAppPublishingAPIKey(String name, String expiryDate) throws UserException {
		// No ticket is needed: the key belongs to user entity 0, which findRootAdmin takes as the
		// root administrator.
		PROAuthenticationUser rootAdmin = findRootAdmin();
		LocalDate expiry = parseExpiryDate(expiryDate, true);
		// The flag set here is the one RemoveAppPublishingAPIKey requires before it removes a key.
		return createAPIKey(rootAdmin, name, expiry, APIKeyScope.PublishApp.getCode(), true);
	}

	@Override
	public String[] GetAllAPIKeyScopes(PROTicket ticket) {
		return APIKeyScope.getAllScopeStrings();
	}

	/**
	 * The caller's unexpired keys, without the key strings (only their hashes are stored).
	 */
	@Override
	@Transactional(readOnly = true)
	public List<PROAPIKeyInfo> GetAPIKeyList(PROTicket ticket) throws UserException {
		PROAuthenticationUser user = getLoggedOnUser(ticket);
		try {
			// Keys are listed as of the current time. Each answer carries an empty key string,
			// since only hashes are stored.
			return apiKeyService.getAllAPIKeysForUser(user, LocalDateTime.now()).stream()
					.map(key -> createAPIKeyInfo(key, ""))
					.collect(Collectors.toList());
		} catch (DaoException e) {
			throw toServiceException(e);
		}
	}

	/**
	 * Removes the caller's key with the given name.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public int RemoveAPIKey(PROTicket ticket, String name) throws UserException {
		PROAuthenticationUser user = getLoggedOnUser(ticket);
		// The key is looked up by name among the caller's keys only, so one user cannot remove
		// another user's key.
		removeAPIKey(user, name);
		return 0;
	}

	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public int RemoveAppPublishingAPIKey(String name) throws UserException {
		PROAuthenticationUser rootAdmin = findRootAdmin();
		try {
			// Looked up first, so that a key the root administrator made by hand with this name is
			// refused as not existing and is kept.
			PROAPIKey key = apiKeyService.getAPIKeyByUserAndName(rootAdmin, name);
			if (!key.isCreatedByPRO()) {
				// Thrown inside the try, but it is not a DaoException, so the catch below does not
				// convert it.
				throw refusal(Message.PROMSG_DAO_OBJECTNEXIST, "apiKey", name);
			}
		} catch (DaoException e) {
			throw toServiceException(e);
		}
		removeAPIKey(rootAdmin, name);
		return 0;
	}

	/**
	 * The executor has filled the ticket from its API key already (fillAPIKeyBasedTicket).
	 */
	@Override
	public PROTicket FillAPIKeyTicket(PROTicket ticket) {
		return ticket;
	}

	/**
	 * Fills user, groups, expiry and signature of a ticket that carries an API key, as for its
	 * owner. A ticket without a key is left alone, and so is one with an unknown or expired key:
	 * checkAPIKeyHasAuthorization refuses that one.
	 */
	@Override
	@Transactional(readOnly = true)
	public void fillAPIKeyBasedTicket(PROTicket ticket) throws UserException {
		// A ticket without a key returns at once, leaving it for the usual ticket checks.
		if (ticket == null || StringUtils.isEmpty(ticket.apiKey)) {
			return;
		}
		PROAuthenticationUser user;
		try {
			// The key is looked up by its hash, as only hashes are stored, and as of now, so an
			// expired key fails the same way as an unknown one.
			PROAPIKey key = apiKeyService.getAPIKeyByKey(TicketTools.createApiKeyHash(ticket.apiKey), LocalDateTime.now());
			user = userService.getUser(key.getUserEnc());
		} catch (DaoException e) {
			// Any failure, including a missing owner, leaves the ticket as it came and raises a
			// failure event; the call does not throw.
			logger.info("API key refused: {}", messageSource.getMessage(e.getMessageObject(), e.getMessageParts()));
			securityEventHandler.handleEvent(new UserAPIKeyLogonFailureSecurityEvent(ticket.apiKey));
			return;
		}
		String envName = environmentName(user);
		// Fills the ticket in place as a full log-on of the key's owner.
		ticketSupport.fillTicketForValidatedUser(ticket, toPROUser(user, envName));
		securityEventHandler.handleEvent(new UserAPIKeyLogonSecurityEvent(ticket.apiKey, user.getLogin(), envName));
	}

	/**
	 * Refuses unknown and expired keys (PROMSG_PROAI_INVALID_APIKEY) and keys without the scope
	 * (PROMSG_PROAI_APIKEY_NOT_AUTHORIZED); no scope (a call that takes no API key) is refused too.
	 */
	@Override
	@Transactional(readOnly = true)
	public void checkAPIKeyHasAuthorization(String apiKeyHash, APIKeyScope scope) throws UserException {
		if (scope == null) {
			throw new AuthorizationException(Message.PROMSG_PROAI_APIKEY_NOT_AUTHORIZED.getCode(),
					messageSource.getMessage(Message.PROMSG_PROAI_APIKEY_NOT_AUTHORIZED), "this call takes no API key");
		}
		try {
			apiKeyService.checkAPIKeyHasAuthorization(apiKeyHash, scope, LocalDateTime.now());
		} catch (DaoException e) {
			String details = messageSource.getMessage(e.getMessageObject(), e.getMessageParts());
			// Only a missing scope keeps its own code, as an AuthorizationException. Every other
			// DAO error, unknown and expired keys included, becomes PROMSG_PROAI_INVALID_APIKEY
			// with the DAO's text as details.
			if (e.getErrorCode() == Message.PROMSG_PROAI_APIKEY_NOT_AUTHORIZED.getCode()) {
				throw new AuthorizationException(e.getErrorCode(),
						messageSource.getMessage(Message.PROMSG_PROAI_APIKEY_NOT_AUTHORIZED), details);
			}
			throw new ExpectedUserException(Message.PROMSG_PROAI_INVALID_APIKEY.getCode(),
					messageSource.getMessage(Message.PROMSG_PROAI_INVALID_APIKEY), details);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Internals: log-on
	// ---------------------------------------------------------------------------------------------

	private PROAuthenticationEnvironment findLogonEnvironment(String environment, String userName) throws ExpectedUserException {
		try {
			// Unlike findEnvironment, every DAO error counts as a missing environment and raises a
			// log-on failure event.
			return environmentService.getEnvByName(environment);
		} catch (DaoException e) {
			securityEventHandler.handleEvent(new UserLogonFailureSecurityEvent(userName, environment, Message.PROMSG_PROAI_ENVNEXIST.getDescription()));
			throw refusal(Message.PROMSG_PROAI_ENVNEXIST, environment);
		}
	}

	private PROAuthenticationUser verifyCredential(PROAuthenticationEnvironment env, String userName,
			Predicate<PROAuthenticationUser> check, Message failure) throws UserException {
		String envName = env.getEnvironment();
		PROAuthenticationUser user;
		try {
			user = userService.getUser(env.getPk().getId(), userName);
		} catch (DaoException e) {
			// A DAO error other than "not found" ends the call as a ServiceException, with no
			// failure event and no count.
			if (!isNotFound(e)) {
				throw toServiceException(e);
			}
			securityEventHandler.handleEvent(new UserLogonFailureSecurityEvent(userName, envName, Message.PROMSG_PROAI_USRNEXIST.getDescription()));
			throw refusal(Message.PROMSG_PROAI_USRNEXIST, userName);
		}
		int userEntity = user.getPk().getUserEnc();
		// No entry means no failures since the last success.
		LogonFailures failures = logonFailures.get(userEntity);
		if (failures != null) {
			synchronized (failures) {
				// While the user is blocked the check is not run at all. A correct password is
				// refused too, and the attempt does not count as another failure.
				if (failures.blockedUntil > System.currentTimeMillis()) {
					securityEventHandler.handleEvent(new UserLogonFailureSecurityEvent(user.getLogin(), envName, Message.PROMSG_PROAI_USR_LOGIN_BLOCKED.getDescription()));
					throw refusal(Message.PROMSG_PROAI_USR_LOGIN_BLOCKED, user.getLogin());
				}
			}
		}
		// The failure is counted after its event. The MAX_LOGON_FAILURES-th failure in a row sets
		// the block.
		if (!check.test(user)) {
			securityEventHandler.handleEvent(new UserLogonFailureSecurityEvent(user.getLogin(), envName, failure.getDescription()));
			registerLogonFailure(user, envName);
			throw refusal(failure, user.getLogin());
		}
		// Success clears the count, so only consecutive failures block. Example: four wrong, one
		// right, four wrong leaves the user unblocked.
		logonFailures.remove(userEntity);
		return user;
	}

	private void registerLogonFailure(PROAuthenticationUser user, String envName) {
		// computeIfAbsent gives exactly one shared entry per user, so concurrent failures update
		// the same counter under its lock.
		LogonFailures failures = logonFailures.computeIfAbsent(user.getPk().getUserEnc(), k -> new LogonFailures());
		Date blockedUntil = null;
		synchronized (failures) {
			failures.count++;
			// Reaching the limit resets the count to 0 and blocks until now + 300000 ms. Failures
			// are not counted during the block, so after it ends five new failures are needed to
			// block again.
			if (failures.count >= MAX_LOGON_FAILURES) {
				failures.count = 0;
				failures.blockedUntil = System.currentTimeMillis() + LOGON_BLOCK_MILLIS;
				blockedUntil = new Date(failures.blockedUntil);
			}
		}
		// The log line and the event are produced outside the lock, from the copy taken inside it.
		if (blockedUntil != null) {
			logger.warn("User {}@{} blocked until {}", user.getLogin(), envName, blockedUntil);
			securityEventHandler.handleEvent(new UserBlockedSecurityEvent(user.getLogin(), envName, blockedUntil));
		}
	}

	private boolean passwordMatches(PROAuthenticationUser user, PROAuthenticationEnvironment env, String password) {
		// An empty stored digest, as kept for users of linked environments created without a
		// password, never matches, so those users cannot log on by password.
		if (StringUtils.isEmpty(password) || StringUtils.isEmpty(user.getPassword())) {
			return false;
		}
		try {
			String digest = passwordDigest(env.getEnvironment(), user.getLogin(), password);
			// Letter case on either side does not matter. MessageDigest.isEqual takes the same
			// time wherever the bytes first differ.
			return MessageDigest.isEqual(digest.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
					user.getPassword().toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
		} catch (ServiceException e) {
			// A digest that cannot be computed counts as a wrong password, and so as a failed
			// log-on.
			return false;
		}
	}

	/**
	 * Digest as stored: of the stored environment and login names, so that the case typed at log-on
	 * does not matter.
	 */
	private String passwordDigest(String envName, String login, String password) throws ServiceException {
		PROUser proUser = new PROUser();
		proUser.environment = envName;
		proUser.username = login;
		return ticketSupport.createPasswordDigest(proUser, password);
	}

	private PROTicket logon(PROAuthenticationUser user, String envName) throws ServiceException {
		// The event is raised before the ticket is built, so it is recorded even if building
		// fails.
		securityEventHandler.handleEvent(new UserLogonSecurityEvent(user.getLogin(), envName));
		return createTicket(user, envName);
	}

	private PROTicket createTicket(PROAuthenticationUser user, String envName) throws ServiceException {
		// Every fresh full ticket starts at sequence 1.
		PROTicket ticket = ticketSupport.createNewTicketForValidatedUser(toPROUser(user, envName), FIRST_SEQUENCE_NUMBER);
		ticket.mfa_required = false;
		return ticket;
	}

	private PROTicket createMfaPendingTicket(PROAuthenticationUser user, String envName) throws ServiceException {
		PROUser proUser = toPROUser(user, envName);
		// Overrides the real entity after toPROUser, so the ticket matches no ACL entry for the
		// user. completeMfaLogon finds the user again by name.
		proUser.entity = MFA_PENDING_ENTITY;
		// The last flag is false here; externalLogon passes true.
		PROTicket ticket = ticketSupport.createNewTicketForValidatedUser(proUser, new int[0], FIRST_SEQUENCE_NUMBER, false);
		ticket.mfa_required = true;
		return ticket;
	}

	private static boolean isMfaPending(PROTicket ticket) {
		return ticket != null && ticket.user != null && ticket.user.entity == MFA_PENDING_ENTITY;
	}

	/**
	 * Domain and SAML log-on: the ticket has the environment's groups named by the identity
	 * provider (at least one); a new user is created as a member of them.
	 */
	private PROTicket externalLogon(PROAuthenticationEnvironment env, String userName, String[] userGroups,
			String fullName, String email) throws UserException {
		String envName = env.getEnvironment();
		int envId = env.getPk().getId();
		// Group names are matched in lower case and null names are dropped. Example: provider
		// groups {"Engineers", null} match a stored group "engineers", and names with no stored
		// group are ignored.
		Set<String> names = userGroups == null ? Set.of()
				: Arrays.stream(userGroups).filter(Objects::nonNull).map(n -> n.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
		// All groups of the environment are read and filtered in memory.
		List<PROAuthenticationGroup> groups = groupService.getGroupsByEnv(envId).stream()
				.filter(g -> g.getUsrgroup() != null && names.contains(g.getUsrgroup().toLowerCase(Locale.ROOT)))
				.collect(Collectors.toList());
		if (groups.isEmpty()) {
			securityEventHandler.handleEvent(new UserLogonFailureSecurityEvent(userName, envName, Message.PROMSG_PROAI_NOGROUPMEMBERSHIP.getDescription()));
			throw refusal(Message.PROMSG_PROAI_NOGROUPMEMBERSHIP, userName);
		}
		PROAuthenticationUser user;
		try {
			// An existing user keeps the stored memberships, which are not brought in line with
			// the provider; only the ticket gets the matched groups.
			user = userService.getUser(envId, userName);
		} catch (DaoException e) {
			if (!isNotFound(e)) {
				throw toServiceException(e);
			}
			// A new user gets an empty password, so it can log on only through the identity
			// provider.
			user = newUser(envId, userName, fullName, "");
			try {
				// The new user joins every matched group, inside this transaction.
				for (PROAuthenticationGroup group : groups) {
					userService.addUserToGroup(user, group);
				}
			} catch (DaoException ex) {
				throw toServiceException(ex);
			}
			securityEventHandler.handleEvent(UserChangedSecurityEvent.userCreated(user.getLogin(), envName, fullName, email));
		}
		securityEventHandler.handleEvent(new UserLogonSecurityEvent(user.getLogin(), envName));
		int[] groupEntities = groups.stream().mapToInt(g -> g.getPk().getGrpEnc()).toArray();
		// The ticket carries only the matched groups, not the user's stored memberships.
		PROTicket ticket = ticketSupport.createNewTicketForValidatedUser(toPROUser(user, envName), groupEntities, FIRST_SEQUENCE_NUMBER, true);
		ticket.mfa_required = false;
		return ticket;
	}

	// ---------------------------------------------------------------------------------------------
	// Internals: rights
	// ---------------------------------------------------------------------------------------------

	private void checkEnvironmentPermission(int flags, PROAuthenticationEnvironment env, PROTicket ticket, Message message)
			throws ExpectedUserException {
		// The refusal text is formatted with the environment's name.
		permissionService.checkPermission(flags, env.getAuthorization(), ticket, message.getCode(),
				messageSource.getMessage(message, env.getEnvironment()));
	}

	private void checkSelfOrAdministrator(PROTicket ticket, PROAuthenticationUser user, PROAuthenticationEnvironment env)
			throws UserException {
		int userEntity = user.getPk().getUserEnc();
		// Self is decided by entity, and a pending MFA ticket never counts as self.
		if (!isMfaPending(ticket) && ticket.user != null && ticket.user.entity == userEntity) {
			return;
		}
		// Changing the root administrator's data needs the root administrator, in addition to
		// write on the environment.
		if (EntityAuthorization.isRootAdminEntity(userEntity)) {
			requireRootAdmin(ticket, Message.PROMSG_ACTION_NO_ACCESS, user.getLogin());
		}
		checkEnvironmentPermission(WRITE, env, ticket, Message.PROMSG_PROAI_AUTHENV_W);
	}

	private void requireRootAdmin(PROTicket ticket, Message message, Object... args) throws ExpectedUserException {
		if (isNotRootAdmin(ticket)) {
			String text = messageSource.getMessage(message, args);
			// The same text serves as both parts of the event and as the message of the refusal.
			securityEventHandler.handleEvent(new AuthorizationCheckFailedSecurityEvent(text, text));
			throw new ExpectedUserException(message.getCode(), text);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Internals: lookups and new entities
	// ---------------------------------------------------------------------------------------------

	private PROAuthenticationEnvironment findEnvironment(String name) throws UserException {
		try {
			return environmentService.getEnvByName(name);
		} catch (DaoException e) {
			throw notFound(e, Message.PROMSG_PROAI_ENVNEXIST, name);
		}
	}

	private PROAuthenticationEnvironment findEnvironment(int id) throws UserException {
		try {
			return environmentService.getEnvironment(id);
		} catch (DaoException e) {
			throw notFound(e, Message.PROMSG_PROAI_ENVNEXIST, id);
		}
	}

	/**
	 * Unlike findEnvironment, "not found" gives false instead of a refusal.
	 */
	private boolean environmentExists(String name) throws ServiceException {
		try {
			environmentService.getEnvByName(name);
			return true;
		} catch (DaoException e) {
			if (isNotFound(e)) {
				return false;
			}
			throw toServiceException(e);
		}
	}

	/**
	 * Looked up by the user's environment id, so the name is the stored one.
	 */
	private String environmentName(PROAuthenticationUser user) throws UserException {
		return findEnvironment(user.getEnv()).getEnvironment();
	}

	private PROEnvInfo environmentInfo(int envId, Map<Integer, PROEnvInfo> envInfos) throws UserException {
		PROEnvInfo info = envInfos.get(envId);
		if (info == null) {
			info = createPROEnvInfo(findEnvironment(envId));
			envInfos.put(envId, info);
		}
		return info;
	}

	private PROAuthenticationUser findUser(PROUser u) throws UserException {
		try {
			return userService.getUser(u);
		} catch (DaoException e) {
			// The refusal names the user name when one is given, else the entity number.
			throw notFound(e, Message.PROMSG_PROAI_USRNEXIST, u.username != null ? u.username : String.valueOf(u.entity));
		}
	}

	private PROAuthenticationUser findTicketUser(PROTicket ticket) throws UserException {
		// A missing ticket or user is refused as an invalid ticket before any lookup.
		if (ticket == null || ticket.user == null) {
			throw refusal(Message.PROMSG_PROAI_BADREQINVTKT, "");
		}
		PROUser byName = new PROUser();
		byName.environment = ticket.user.environment;
		byName.username = ticket.user.username;
		byName.entity = ticket.user.entity;
		return findUser(byName);
	}

	private PROAuthenticationUser findRootAdmin() throws UserException {
		try {
			// Takes user entity 0 as the root administrator. If it is missing, the not-found DAO
			// error becomes a ServiceException.
			return userService.getUser(0);
		} catch (DaoException e) {
			throw toServiceException(e);
		}
	}

	private PROAuthenticationGroup findGroup(PROGroup g) throws UserException {
		try {
			return groupService.getGroup(g);
		} catch (DaoException e) {
			throw notFound(e, Message.PROMSG_PROAI_GRPNEXIST, g.groupname != null ? g.groupname : String.valueOf(g.entity));
		}
	}

	private PROAuthenticationUser newUser(int envId, String login, String fullName, String passwordDigest) throws ServiceException {
		PROAuthenticationUser user = new PROAuthenticationUser();
		// The entity is worked out from existing users before the row is created.
		user.setPk(new PROAuthenticationUserPK(nextUserEntity(envId, login)));
		user.setEnv(envId);
		user.setLogin(login);
		user.setName(StringUtils.defaultString(fullName));
		user.setPassword(passwordDigest);
		// A new user starts with no token, token log-on disabled and MFA off.
		user.setToken("");
		user.setTokenEnabled(false);
		user.setMfaActive(false);
		try {
			return userService.createUser(user);
		} catch (DaoException e) {
			throw toServiceException(e);
		}
	}

	/**
	 * The next free user entity of the environment: after the highest one, skipping local ids with
	 * the group bit.
	 */
	private int nextUserEntity(int envId, String login) throws ServiceException {
		// Scans every user of every environment and keeps the local ids of this environment's
		// users, leaving out negative entities. With none, -1 makes the first local id 0.
		int maxLocal = userDao.getAll().stream()
				.mapToInt(u -> u.getPk().getUserEnc())
				.filter(e -> e >= 0 && new Entity(e).getEnvironment() == envId && new Entity(e).isUser())
				.map(e -> e & LOCAL_ID_MASK)
				.max().orElse(-1);
		int local = maxLocal + 1;
		// Skips local ids with the group bit set, which would read as group entities. Example,
		// when GROUP_BIT is a single bit: after GROUP_BIT - 1 the loop steps through GROUP_BIT to
		// 2*GROUP_BIT - 1 and lands on 2*GROUP_BIT.
		while ((local & Entity.GROUP_BIT) != 0) {
			local++;
		}
		// Local ids must stay below Entity.ENVIRONMENT_ID. Since free ids below the maximum are
		// not reused, reaching it refuses every later user of the environment.
		if (local >= Entity.ENVIRONMENT_ID) {
			throw new ServiceException(Message.PROMSG_PROAI_USRADDERR.getCode(), messageSource.getMessage(Message.PROMSG_PROAI_USRADDERR, login));
		}
		return Entity.of(envId, local);
	}

	/**
	 * The next free group entity of the environment: after the highest one, with the group bit and
	 * not the reserved 640.
	 */
	private int nextGroupEntity(int envId, String groupName) throws ServiceException {
		// Only this environment's groups are read. With none, the start is GROUP_BIT - 1 + 1 =
		// GROUP_BIT, the first local id with the group bit.
		int maxLocal = groupService.getGroupsByEnv(envId).stream()
				.mapToInt(g -> g.getPk().getGrpEnc())
				.filter(e -> new Entity(e).getEnvironment() == envId && new Entity(e).isGroup())
				.map(e -> e & LOCAL_ID_MASK)
				.max().orElse(Entity.GROUP_BIT - 1);
		int local = maxLocal + 1;
		// Advances past ids without the group bit and past entity 640 in whichever environment it
		// falls.
		while ((local & Entity.GROUP_BIT) == 0 || Entity.of(envId, local) == RESERVED_GROUP_ENTITY) {
			local++;
		}
		// The same upper bound as for users; reaching it refuses the new group.
		if (local >= Entity.ENVIRONMENT_ID) {
			throw new ServiceException(Message.PROMSG_PROAI_GRPADDERR.getCode(), messageSource.getMessage(Message.PROMSG_PROAI_GRPADDERR, groupName));
		}
		return Entity.of(envId, local);
	}

	private static PROUser toPROUser(PROAuthenticationUser user, String envName) {
		PROUser proUser = new PROUser();
		proUser.entity = user.getPk().getUserEnc();
		proUser.environment = envName;
		proUser.username = user.getLogin();
		return proUser;
	}

	private static PROEntInfo createEntInfo(PROAuthenticationUser user, PROEnvInfo envInfo) {
		PROEntInfo info = new PROEntInfo();
		info.entity = user.getPk().getUserEnc();
		info.name = user.getLogin();
		info.environment = envInfo;
		info.fullname = StringUtils.defaultString(user.getName());
		// The e-mail is not stored, so it is always empty here.
		info.email = "";
		info.description = "";
		return info;
	}

	private static PROEntInfo createEntInfo(PROAuthenticationGroup group, PROEnvInfo envInfo) {
		PROEntInfo info = new PROEntInfo();
		info.entity = group.getPk().getGrpEnc();
		info.name = group.getUsrgroup();
		info.environment = envInfo;
		info.fullname = "";
		info.email = "";
		info.description = "";
		return info;
	}

	// ---------------------------------------------------------------------------------------------
	// Internals: validation
	// ---------------------------------------------------------------------------------------------

	private void validateName(String name) throws ExpectedUserException {
		// The same rules apply to environment, user, group and API key names.
		InputValidationResult result = new GroupNameValidator().validate(name);
		if (result.failed()) {
			throw new ExpectedUserException(Message.PROMSG_PROAI_INVALIDNAME.getCode(),
					messageSource.getMessage(Message.PROMSG_PROAI_INVALIDNAME, name), messageSource.getMessage(result.getDescription(), name));
		}
	}

	private void checkPasswordPolicy(String password) throws ExpectedUserException {
		// The rules run in this order, so the first one that fails picks the message. Example:
		// "abcdefg1" passes length, letter and digit but fails the last rule, while "abcdefg1!"
		// passes.
		if (StringUtils.isEmpty(password)) {
			throw refusal(Message.PROMSG_PROAI_PASSWDEMPTY);
		}
		if (password.length() < MIN_PASSWORD_LENGTH) {
			throw refusal(Message.PROMSG_PROAI_PASSWD_TOO_SHORT, MIN_PASSWORD_LENGTH);
		}
		if (password.chars().noneMatch(Character::isLetter)) {
			throw refusal(Message.PROMSG_PROAI_PASSWD_NO_LETTERS);
		}
		if (password.chars().noneMatch(Character::isDigit)) {
			throw refusal(Message.PROMSG_PROAI_PASSWD_NO_DIGITS);
		}
		if (password.chars().allMatch(Character::isLetterOrDigit)) {
			throw refusal(Message.PROMSG_PROAI_PASSWD_NO_SPECIAL_SYMBOLS);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Internals: API keys
	// ---------------------------------------------------------------------------------------------

	/**
	 * @param orNever an empty date means no expiry (else MAX_API_KEY_VALIDITY_DAYS from today), and
	 *                there is no maximum
	 */
	private LocalDate parseExpiryDate(String expiryDate, boolean orNever) throws ExpectedUserException {
		LocalDate today = LocalDate.now();
		if (StringUtils.isBlank(expiryDate)) {
			return orNever ? null : today.plusDays(MAX_API_KEY_VALIDITY_DAYS);
		}
		LocalDate expiry;
		try {
			// LocalDate.parse takes ISO yyyy-MM-dd only; surrounding blanks are trimmed first.
			expiry = LocalDate.parse(expiryDate.trim());
		} catch (DateTimeParseException e) {
			throw refusal(Message.PROMSG_PROAI_APIKEY_EXPDATE_INVALID_FORMAT, expiryDate);
		}
		// A past date is refused with the format message as well; today itself is allowed.
		if (expiry.isBefore(today)) {
			throw refusal(Message.PROMSG_PROAI_APIKEY_EXPDATE_INVALID_FORMAT, expiryDate);
		}
		// The upper limit applies only to user keys, and it is inclusive: today + 365 passes.
		// App-publishing keys may run any distance ahead.
		if (!orNever && expiry.isAfter(today.plusDays(MAX_API_KEY_VALIDITY_DAYS))) {
			throw refusal(Message.PROMSG_PROAI_APIKEY_VALIDITY_TOO_LONG, expiryDate, MAX_API_KEY_VALIDITY_DAYS);
		}
		return expiry;
	}

	private int scopeMask(String[] scopeNames) throws ExpectedUserException {
		int mask = 0;
		if (scopeNames != null) {
			for (String scopeName : scopeNames) {
				// Names match ignoring case after trimming, and an unknown name refuses the whole
				// list.
				APIKeyScope scope = Arrays.stream(APIKeyScope.values())
						.filter(s -> s.getName().equalsIgnoreCase(StringUtils.trim(scopeName)))
						.findFirst()
						.orElseThrow(() -> refusal(Message.PROMSG_PROAI_INVALID_APIKEY_SCOPE, "apiKey", scopeName));
				mask = scope.addToBitmask(mask);
			}
		}
		return mask;
	}

	private PROAPIKeyInfo createAPIKey(PROAuthenticationUser user, String name, LocalDate expiry, int scopes, boolean createdByPRO)
			throws UserException {
		validateName(name);
		// The plain key lives only in the returned info. The database gets its hash, and
		// fillAPIKeyBasedTicket finds the key by the same hash function.
		String apiKey = ApiKeyGenerator.nextApiKey();
		PROAPIKey key = new PROAPIKey();
		key.setName(name);
		key.setUserEnc(user.getPk().getUserEnc());
		key.setKey(TicketTools.createApiKeyHash(apiKey));
		// A null expiry stores no date, which createAPIKeyInfo shows as an empty string.
		key.setExpirationDate(expiry == null ? null : java.sql.Date.valueOf(expiry));
		key.setCreatedByPRO(createdByPRO);
		key.setAuthorizedScopesBitmask(scopes);
		try {
			// Replaced by what the service returns, which is the key object the info is built
			// from.
			key = apiKeyService.createAPIKey(key);
		} catch (DaoException e) {
			throw toServiceException(e);
		}
		String envName = environmentName(user);
		securityEventHandler.handleEvent(APIKeyChangedSecurityEvent.apiKeyCreated(name, user.getLogin(), envName));
		logger.info(messageSource.getMessage(Message.PROMSG_PROAI_NEWKEY, name, user.getLogin()));
		return createAPIKeyInfo(key, apiKey);
	}

	private void removeAPIKey(PROAuthenticationUser user, String name) throws UserException {
		try {
			apiKeyService.deleteAPIKey(user, name);
		} catch (DaoException e) {
			throw toServiceException(e);
		}
		// The event is raised only after a successful delete.
		securityEventHandler.handleEvent(APIKeyChangedSecurityEvent.apiKeyDeleted(name, user.getLogin(), environmentName(user)));
	}

	private static PROAPIKeyInfo createAPIKeyInfo(PROAPIKey key, String apiKey) {
		PROAPIKeyInfo info = new PROAPIKeyInfo();
		info.name = key.getName();
		info.apiKey = apiKey;
		info.expiryDate = key.getExpirationDate() == null ? "" : key.getExpirationDate().toLocalDate().toString();
		// The scope names are rebuilt from the stored bitmask by testing every known scope.
		info.scopes = Arrays.stream(APIKeyScope.values())
				.filter(scope -> key.ScopeIsAuthorized(scope.getCode()))
				.map(APIKeyScope::getName)
				.toArray(String[]::new);
		return info;
	}

	// ---------------------------------------------------------------------------------------------
	// Internals: errors
	// ---------------------------------------------------------------------------------------------

	private ExpectedUserException refusal(Message message, Object... args) {
		// Built, not thrown, so callers write throw refusal(...) and can also pass it to
		// orElseThrow.
		return new ExpectedUserException(message.getCode(), messageSource.getMessage(message, args));
	}

	private ServiceException toServiceException(DaoException e) {
		// Keeps the DAO's error code and cause. ServiceException is a UserException, so it
		// triggers the rollbackFor of the transactional methods.
		return new ServiceException(e.getErrorCode(), messageSource.getMessage(e.getMessageObject(), e.getMessageParts()), e);
	}

	/**
	 * The given refusal for "does not exist", else the DAO error.
	 */
	private UserException notFound(DaoException e, Message message, Object arg) {
		return isNotFound(e) ? refusal(message, arg) : toServiceException(e);
	}

	private static boolean isNotFound(DaoException e) {
		// "Not found" is recognised only by the DAO error code PROMSG_DAO_OBJECTNEXIST.
		return e.getErrorCode() == Message.PROMSG_DAO_OBJECTNEXIST.getCode();
	}
}
