/*
 * Publishes, updates, deletes and describes IXVOVEX versions and projects, and answers run-setup,
 * client-setup, session-limit and client-library version queries. Most public entry points
 * delegate to private ps-prefixed methods and turn DaoException into ServiceException with a
 * localized message; transactions roll back on UserException and TimeOutException. Rights are
 * encoded EntityAuthorizationList strings stored on projects, IXVOVEX versions and their storage
 * objects, and each operation checks the ticket against them through PermissionService before
 * changing data. Files live under the publishing folder in MODELS and IXVOVEX subfolders, while
 * packages, shared case buckets and client libraries go to the storage service under the master
 * ticket. Project publishing reports progress through the caller's IPROPublishCallback, and its
 * cleanup passes ProjectService a flag that is set only while a failure would leave a
 * half-published project.
 */
package com.ixvovex.pro.publishing;

import static com.ixvovex.pro.data.entities.IxvovexSessionState.AS_ERROR;
import static com.ixvovex.pro.data.entities.IxvovexSessionState.AS_FINISHED;
import static com.ixvovex.pro.data.i18n.MessageSupport.Message.*;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.cloud.IxvovexVersion;
import com.ixvovex.pro.armi.publishing.IPROPublishCallback;
import com.ixvovex.pro.armi.publishing.PROIxvovex;
import com.ixvovex.pro.armi.publishing.PROIxvovexEntry;
import com.ixvovex.pro.armi.publishing.PROClientSetup;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.publishing.PROProjectEntry;
import com.ixvovex.pro.armi.publishing.PROPublishingInfo;
import com.ixvovex.pro.armi.publishing.PROSessionLimits;
import com.ixvovex.pro.armi.publishing.PROVersion;
import com.ixvovex.pro.armi.publishing.PROWorkerSetup;
import com.ixvovex.pro.armi.publishing.PublishAction;
import com.ixvovex.pro.armi.publishing.WorkerLicenseInfo;
import com.ixvovex.pro.armi.server.KeyValuePair;
import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.armi.storage.PROBucketInfo;
import com.ixvovex.pro.armi.storage.PROObjectInfo;
import com.ixvovex.pro.armi.storage.PROObjectVersionInfo;
import com.ixvovex.pro.authentication.AuthenticationHelper;
import com.ixvovex.pro.authentication.IAuthenticationService;
import com.ixvovex.pro.authentication.PermissionService;
import com.ixvovex.pro.authentication.data.Authorization;
import com.ixvovex.pro.authentication.data.Entity;
import com.ixvovex.pro.authentication.data.EntityAuthorization;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;
import com.ixvovex.pro.cloud.IIxvovexVersionService;
import com.ixvovex.pro.cloud.NotSupportedOnPremiseException;
import com.ixvovex.pro.common.ITicketSupport;
import com.ixvovex.pro.common.KeyValuePairList;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.common.files.FileService;
import com.ixvovex.pro.common.utils.validation.IdValidator;
import com.ixvovex.pro.common.utils.validation.InputValidationResult;
import com.ixvovex.pro.common.utils.validation.VersionValidator;
import com.ixvovex.pro.data.dao.IConfigurationParameterObjectDao;
import com.ixvovex.pro.data.dao.IPROStorageObjectDao;
import com.ixvovex.pro.data.dao.ProjectCategoryDao;
import com.ixvovex.pro.data.entities.IxvovexSessionState;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.entities.PROSessionRequestInfo;
import com.ixvovex.pro.data.entities.PROStorageObject;
import com.ixvovex.pro.data.entities.PROStorageObjectVersion;
import com.ixvovex.pro.data.entities.SessionResource;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterList;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterNames;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterObject;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.dataSession.DataSessionManagerService;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.job.runner.ISessionCommandGateway;
import com.ixvovex.pro.logging.security.IxvovexVersionSecurityEvent;
import com.ixvovex.pro.logging.security.ProjectAddedSecurityEvent;
import com.ixvovex.pro.logging.security.ProjectDeletedSecurityEvent;
import com.ixvovex.pro.logging.security.ProjectInvalidatedSecurityEvent;
import com.ixvovex.pro.logging.security.ProjectPermissionsSecurityEventHelper;
import com.ixvovex.pro.logging.security.ProjectSecurityEventDetails;
import com.ixvovex.pro.logging.security.ProjectUpdatedSecurityEvent;
import com.ixvovex.pro.logging.security.SecurityEventHandler;
import com.ixvovex.pro.service.config.ConfigurationParameterService;
import com.ixvovex.pro.service.config.ConfigurationService;
import com.ixvovex.pro.service.config.DirectoryStructureService;
import com.ixvovex.pro.service.config.VersionService;
import com.ixvovex.pro.service.session.SessionService;
import com.ixvovex.pro.service.user.EnvironmentService;
import com.ixvovex.pro.service.user.ProjectService;
import com.ixvovex.pro.service.user.UserService;
import com.ixvovex.pro.storage.IStorageService;
import com.ixvovex.pro.storage.retriever.FileRetrieverHelper;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Scanner;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class PublishingService extends LifecycleBeanWithMessageSupport implements IPublishingService {
	/**
	 * Sentinel category id for UpdateProjectInfo: passing exactly this string leaves the project's
	 * category and the edited flag untouched, while an empty string clears the category.
	 */
	private static final String DO_NOT_UPDATE_CATEGORY = "<!--DO NOT CHANGE CATEGORY-->";
	@Inject
	protected IStorageService ss;
	@Inject
	protected ITicketSupport ticketSupport;
	@Inject
	private IConfigurationParameterObjectDao configObjectDao;
	@Inject
	private ConfigurationParameterService configurationParameterService;
	@Inject
	private IPROStorageObjectDao objectDao;
	@Inject
	protected FileService fileService;
	@Inject
	private DirectoryStructureService directoryStructureService;
	@Inject
	private ConfigurationService configurationService;
	@Inject
	private UserService userService;
	@Inject
	protected ProjectService projectService;
	@Inject
	private IWebUIPublishingService webuiPublishingService;
	@Inject
	private VersionService versionService;
	@Inject
	private DataSessionManagerService dataSessionManagerService;
	@Inject
	private ISessionCommandGateway sessionStateChangeService;
	@Inject
	private IIxvovexPublisher ixvovexPublisher;
	@Inject
	private SessionService sessionService;
	@Inject
	private ClientSetupHelper clientSetupHelper;
	@Inject
	private ProjectPermissionsSecurityEventHelper projectPermissionsSecurityEventHelper;
	@Inject
	private ProjectCategoryDao projectCategoryDao;
	@Inject
	private SecurityEventHandler securityEventHandler;
	@Inject
	private PermissionService permissionService;
	@Inject
	private FileRetrieverHelper fileRetrieverHelper;
	@Inject
	private IIxvovexVersionService ixvovexVersionService;
	@Inject
	private EnvironmentService environmentService;

	/**
	 * Publish modes selected by PublishAction.behavior; any mode other than NEW_PROJECT takes its
	 * defaults and rights from action.updateProject, and UPDATE_INVALIDATE_OLD also strips the old
	 * project's tags and rights after publishing.
	 */
	public enum PublishActionBehavior {
		/**
		 * The declaration order is the encoding: getValue maps 0, 1 and 2 to these constants by
		 * position, so reordering or inserting constants changes what existing callers request.
		 */
		NEW_PROJECT, UPDATE_MERGE, UPDATE_INVALIDATE_OLD;

		/**
		 * Indexes values() directly, so a behaviour outside 0..2 fails with
		 * ArrayIndexOutOfBoundsException before any validation or file work in publishProject.
		 */
		static PublishActionBehavior getValue(int behaviour) {
			return PublishActionBehavior.values()[behaviour];
		}

		boolean isUpdate() {
			return this != NEW_PROJECT;
		}

		boolean isInvalidate() {
			return this == UPDATE_INVALIDATE_OLD;
		}
	}

	/**
	 * Lower-case names because PublishProject resolves the caller's string with valueOf; auto
	 * triggers a verify run, webui only marks the project, winui does neither.
	 */
	enum DataSessionType {
		webui, winui, auto;
	}

	/**
	 * Publishes an IXVOVEX version package with fixed rights: the publishing user and entity 640
	 * get all three rights, and everyone gets read and execute but not write.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public void PublishIxvovexVersion(PROTicket ticket, IFileRetriever retriever, IPROPublishCallback progressCallback) throws TimeOutException, UserException {
		// The retriever's name is read here only for the start and end log lines;
		// psPublishIxvovexVersion reads it again for its own messages.
		String name = retriever.GetName();
		logger.info("Started IXVOVEX version {} file upload, temp folder is {}", name, FileUtils.getTempDirectoryPath());
		EntityAuthorizationList authList = new EntityAuthorizationList();
		// get all rights for the publishing user
		authList.add(new EntityAuthorization(new Entity(ticket.user.entity), new Authorization(true, true, true)));
		// These two entries match the defaults UpdateIxvovexVersionInfo applies when it receives
		// an empty list, so a fresh upload and a reset end with identical rights.
		authList.add(new EntityAuthorization(new Entity(640), new Authorization(true, true, true)));
		authList.add(new EntityAuthorization(new Entity(Entity.EVERYONE), new Authorization(true, false, true)));
		psPublishIxvovexVersion(ticket, retriever, authList, progressCallback);
		logger.info("Completed IXVOVEX version {} file upload", name);
	}

	/**
	 * Replaces the description and rights of an existing IXVOVEX version; the caller always keeps
	 * all rights because the ticket's own entry is added before either the defaults or the
	 * supplied list.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public PROIxvovexEntry UpdateIxvovexVersionInfo(PROTicket ticket, PROIxvovex ixvovex, String description, List<PROEntityAuthorization> peaList) throws UserException {
		EntityAuthorizationList authList = new EntityAuthorizationList();

		// get all rights for the publishing user
		authList.add(new EntityAuthorization(new Entity(ticket.user.entity), new Authorization(true, true, true)));
		// An empty list restores the publish-time defaults; a non-empty list is appended as given
		// after the owner entry.
		if (peaList.isEmpty() == Boolean.TRUE) // we just apply the defaults
		{
			authList.add(new EntityAuthorization(new Entity(640), new Authorization(true, true, true)));
			authList.add(new EntityAuthorization(new Entity(Entity.EVERYONE), new Authorization(true, false, true)));
		} else // we apply what we get
		{
			for (PROEntityAuthorization pea : peaList) {
				authList.add(new EntityAuthorization(pea));
			}
		}

		return psUpdateIxvovexVersionInfo(ticket, ixvovex, description, authList);
	}

	/**
	 * Resolves the version by service name or name and checks the ticket with flag 4; a lookup
	 * DaoException is only logged and yields an empty PROIxvovexEntry, whereas a failed permission
	 * check propagates to the caller.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class})
	public PROIxvovexEntry GetIxvovexVersionInfo(PROTicket ticket, PROIxvovex ixvovex) throws UserException {
		PROIxvovexEntry retval = new PROIxvovexEntry();
		PROPublishingIxvovex ixvovexVersion = null;

		try {
			ixvovexVersion = getIxvovexVersion(ixvovex);
			checkTicketAccessToIxvovex(ticket, 4, ixvovexVersion, PROMSG_PROP_NOAUTHREADAIM);
		} catch (DaoException ex) {
			logger.debug(messageSource.getMessage(PROMSG_PROP_RETAIMNONE), ex);
		}

		if (ixvovexVersion != null) {
			logger.debug(messageSource.getMessage(PROMSG_PROP_RETAIMOK));
			retval = PublishingHelper.createPROIxvovexEntry(ixvovexVersion);
		}

		return retval;
	}

	/**
	 * Returns 0 on success; psDeleteIxvovexVersion already translates a failed lookup itself, so a
	 * DaoException reaching this catch comes from the later database deletion.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public int DeleteIxvovexVersion(PROTicket ticket, PROIxvovex ixvovex) throws TimeOutException, UserException {
		try {
			return psDeleteIxvovexVersion(ticket, ixvovex);
		} catch (DaoException e) {
			throw new ServiceException(e.getErrorCode(), messageSource.getMessage(e.getMessageObject(), e.getMessageParts()), e);
		}
	}

	/**
	 * Lists the IXVOVEX versions the ticket may see, silently dropping those whose stored
	 * authorization fails hasAccess with flag 4 instead of failing the call.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<PROIxvovexEntry> RetrieveIxvovexList(PROTicket ticket) {
		List<PROIxvovexEntry> list = projectService.getAllAimmses().stream().filter(ixvovexVersion ->
			AuthenticationHelper.hasAccess(4, ixvovexVersion.getAuthorization(), ticket))
			.map(PublishingHelper::createPROIxvovexEntry)
			.collect(Collectors.toList());
		logger.debug(messageSource.getMessage(PROMSG_PROS_INFOVEROK));
		return list;
	}

	/**
	 * Publishes a project package. Before delegating to publishProject it activates the requested
	 * IXVOVEX version if inactive; when the version service throws NotSupportedOnPremiseException
	 * that step is skipped. The callback gets onComplete with the result, or onError with the
	 * message of a caught failure.
	 */
	@Override
	public void PublishProject(PROTicket ticket, PROProject project, String description, IFileRetriever retriever, String ixvovexVersionId, List<KeyValuePair> attributes, PublishAction action, String categoryId, String sessionType, IPROPublishCallback progressCallback) throws UserException, TimeOutException {
		// Set only by the catch blocks; the finally block sends onError once for DaoException,
		// TimeOutException or UserException, while any other exception propagates without a
		// callback error.
		Optional<String> errorMsg = Optional.empty();
		try {
			// Starts with the publisher alone; for updates fillUpdateCharacteristics replaces this
			// list with the old project's object rights during validation.
			EntityAuthorizationList authList = new EntityAuthorizationList();
			authList.add(new EntityAuthorization(new Entity(ticket.user.entity), new Authorization(true, true, true)));
			try {
				IxvovexVersion ixvovexVersion = ixvovexVersionService.GetIxvovexVersion(ticket, ixvovexVersionId);
				logger.info("Ixvovex version " + ixvovexVersionId + " was retrieved");
				final boolean USE_LATEST_IXVOVEX = true;
				// USE_LATEST_IXVOVEX is always true, so an inactive version is always activated
				// before publishing.
				if(ixvovexVersion.activated == false && USE_LATEST_IXVOVEX) {
					ixvovexVersionService.ActivateIxvovexVersion(ticket, ixvovexVersionId);
					logger.info("Ixvovex version " + ixvovexVersionId + " was activated");
				}
			} catch (NotSupportedOnPremiseException e) {
				// ok, will continue, ixvovex version is not controlled
			}

			// The characteristics object is mutable and shared with validation: description,
			// IXVOVEX version id, attributes and rights may be filled in from the project being
			// updated before publishProject uses them.
			ProjectPublishingCharacteristics pubChar = new ProjectPublishingCharacteristics(ixvovexVersionId, description, attributes, authList);
			// sessionType must be exactly webui, winui or auto; any other value makes valueOf
			// throw IllegalArgumentException before publishing starts.
			PROPublishingInfo result = publishProject(ticket, project, retriever, pubChar, action, categoryId, DataSessionType.valueOf(sessionType), progressCallback);
			progressCallback.onComplete("publishing successful", result);
		} catch (DaoException e) {
			// The DaoException is converted first so that the callback and the caller see the same
			// localized message.
			ServiceException se = new ServiceException(e.getErrorCode(), messageSource.getMessage(e.getMessageObject(), e.getMessageParts()), e);
			errorMsg = Optional.of(se.getMessage());
			throw se;
		} catch (TimeOutException | UserException ex) {
			errorMsg = Optional.of(ex.getMessage());
			throw ex;
		} finally {
			if (errorMsg.isPresent()) {
				progressCallback.onError(errorMsg.get());
			}
		}
	}

	/**
	 * Rewrites description, attributes, category and rights of a published project. With no
	 * supplied rights it applies entity 0 with all rights and everyone with execute only;
	 * otherwise each entry is range-checked, while unknown environments or entities that are
	 * neither user nor group are only logged.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class})
	public PROProjectEntry UpdateProjectInfo(PROTicket ticket, PROProject project, String description, String ixvovexVersionId, List<KeyValuePair> attributes, List<PROEntityAuthorization> peaList, String categoryId) throws UserException {
		try {
			EntityAuthorizationList authList;
			if ((peaList == null) || peaList.isEmpty()) {
				authList = new EntityAuthorizationList(new Entity(0), new Authorization(true, true, true));
				authList.add(new Entity(Entity.EVERYONE), new Authorization(false, false, true));
			} else {
				authList = new EntityAuthorizationList();
				for (PROEntityAuthorization pea : peaList) {
					// Any value outside 0..7, for example 8 or -1, aborts the whole update with
					// user error 1000 before anything is saved.
					if (pea.authorization < 0 || pea.authorization > 7) {
						throw new UserException(1000, "The authorization needs to be between 0 and 7.");
					}

					Entity entity = new Entity(pea.entity);
					// A missing environment is tolerated: the DaoException is logged as a warning
					// and the entry is still added.
					try {
						environmentService.getEnvironment(entity.getEnvironment());
					} catch (DaoException e) {
						logger.warn("Environment of entity " + pea.entity + " does not exist.");
					}
					if (!entity.isUser() && !entity.isGroup())
					{
						logger.warn("Entity " + pea.entity + " is neither group nor user.");
					}

					authList.add(new EntityAuthorization(pea));
				}
			}
			return psUpdateProjectInfo(ticket, project, ixvovexVersionId, authList, attributes, description, categoryId);
		} catch (DaoException e) {
			ServiceException se = new ServiceException(e.getErrorCode(), messageSource.getMessage(e.getMessageObject(), e.getMessageParts()), e);
			logger.error("{}", e);
			throw se;
		} catch (UserException e) {
			logger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Read-only lookup of one project; here the ServiceException is built without the DaoException
	 * as its cause, so only the log line carries the original error.
	 */
	@Override
	@Transactional(readOnly = true)
	public PROProjectEntry GetProjectInfo(PROTicket ticket, PROProject project) throws UserException {
		try {
			return psGetProjectInfo(ticket, project);
		} catch (DaoException e) {
			ServiceException se = new ServiceException(e.getErrorCode(), messageSource.getMessage(e.getMessageObject(), e.getMessageParts()));
			logger.error("{}", e);
			throw se;
		} catch (UserException e) {
			logger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Returns 0 on success; errors are logged here and rethrown, DaoException as ServiceException.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public int DeleteProject(PROTicket ticket, PROProject project) throws TimeOutException, UserException {
		try {
			return psDeleteProject(ticket, project);
		} catch (DaoException e) {
			ServiceException se = new ServiceException(e.getErrorCode(), messageSource.getMessage(e.getMessageObject(), e.getMessageParts()));
			logger.error("{}", e);
			throw se;
		} catch (TimeOutException | UserException e) {
			logger.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Same filtering as RetrieveIxvovexList, applied to projects: entries failing hasAccess with
	 * flag 4 are omitted.
	 */
	@Override
	@Transactional(readOnly = true)
	public List<PROProjectEntry> RetrieveProjectList(PROTicket ticket) {
		List<PROProjectEntry> list = projectService.getAllProjects().stream().filter(pproject ->
			AuthenticationHelper.hasAccess(4, pproject.getAuthorization(), ticket))
			.map(PublishingHelper::createProjectEntry)
			.collect(Collectors.toList());
		logger.debug(messageSource.getMessage(PROMSG_PROS_INFOVEROK));
		return list;
	}

	/**
	 * A null or empty profile name falls back to the project's ServerLicense attribute or the
	 * default profile via the two-argument psGetRunDetails; otherwise the named worker profile
	 * must exist.
	 */
	@Override
	@Transactional(readOnly = true)
	public PROWorkerSetup GetRunDetails(PROTicket ticket, PROProject project, String profileName) throws UserException {
		try {
			if (profileName == null || profileName.isEmpty()) {
				return psGetRunDetails(ticket, project);
			} else {
				return psGetRunDetails(ticket, project, profileName);
			}
		} catch (DaoException e) {
			throw new ServiceException(e.getErrorCode(), messageSource.getMessage(e.getMessageObject(), e.getMessageParts()), e);
		}
	}

	/**
	 * Always resolves the worker profile from the project's ServerLicense attribute or the
	 * configured default.
	 */
	@Override
	@Transactional(readOnly = true)
	public PROWorkerSetup GetRunDetails(PROTicket ticket, PROProject project) throws UserException {
		try {
			return psGetRunDetails(ticket, project);
		} catch (DaoException e) {
			throw new ServiceException(e.getErrorCode(), messageSource.getMessage(e.getMessageObject(), e.getMessageParts()), e);
		}
	}

	/**
	 * Builds the client setup for executing a project: the project must exist, the ticket must
	 * pass flag 16 on it, and the license profile comes from the
	 * BASE/PUBLISHING/LICENSE_PROFILES/CLIENT_PROFILE configuration entry.
	 */
	@Override
	@Transactional(readOnly = true)
	public PROClientSetup GetClientRunDetails(PROTicket ticket, PROProject project) throws UserException {
		try {
			// Existence is checked first so an unknown project reports INVMODREF instead of a
			// lookup error from getProject.
			if (!projectService.projectExists(project)) {
				logger.debug(messageSource.getMessage(PROMSG_PROP_RETMODNONE), messageSource.getMessage(PROMSG_PROP_ERR), messageSource.getMessage(PROMSG_PROP_RETMODNONE, project.name, project.version));
				throw new ServiceException(PROMSG_PROP_INVMODREF.getCode(), messageSource.getMessage(PROMSG_PROP_ERR), messageSource.getMessage(PROMSG_PROP_INVMODREF));
			}

			PROPublishingProject pproject = projectService.getProject(project);
			checkTicketAccessToProject(ticket, 16, pproject, PROMSG_PROP_NOAUTHEXECAPP);

			String licenseProfile = configurationParameterService.getConfigStringValue(ConfigurationParameterNames.BASE, ConfigurationParameterNames.PUBLISHING, ConfigurationParameterNames.LICENSE_PROFILES, ConfigurationParameterNames.CLIENT_PROFILE);
			PROClientSetup csInfo = clientSetupHelper.getClientSetup(pproject, licenseProfile);
			logger.debug("exiting with {}: {}", messageSource.getMessage(PROMSG_PROS_INFOVEROK), csInfo);
			return csInfo;
		} catch (DaoException e) {
			throw createServiceException(e);
		}
	}

	/**
	 * Deletes every IXVOVEX version no project references and returns how many were found. Each
	 * deletion checks flag 8 like a single delete; the first failing one stops the loop and its
	 * exception propagates, so the count is returned only when all succeeded.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public int deleteUnusedIxvovexVersions(PROTicket ticket) throws TimeOutException, UserException {
		try {
			logger.info("Determining unused IXVOVEX versions ...");
			// The unused set is computed up front, before any deletion, so deleting one version
			// cannot change which others are chosen.
			List<PROPublishingIxvovex> unused = projectService.getAllAimmses().stream()
				.filter(ixvovex -> projectService.getAllProjects(ixvovex).isEmpty())
				.collect(Collectors.toList());

			logger.info("Found {} unused IXVOVEX versions, deleting ...", unused.size());
			for (PROPublishingIxvovex ixvovex : unused) {
				deleteIxvovexVersion(ticket, ixvovex);
			}
			logger.info("Finished deleting {} unused IXVOVEX versions", unused.size());
			return unused.size();
		} catch (DaoException e) {
			throw createServiceException(e);
		}
	}

	// start of the internal implementation

	private void psPublishIxvovexVersion(PROTicket ticket, IFileRetriever retriever, EntityAuthorizationList authList, IPROPublishCallback publishCallback) throws TimeOutException, UserException {
		// The entity is created before the try so the failure handler can remove any work folder
		// the publisher recorded on it. Permission flag 8 is checked against a fixed authorization
		// value rather than a stored one, then owner, rights, a random service name and the
		// publish timestamp are set before ixvovexPublisher unpacks the package.
		PROPublishingIxvovex ixvovexVersion = new PROPublishingIxvovex();
		try {
			String name = retriever.GetName();

			publishCallback.onProgress("Started publishing of IXVOVEX Version " + name);

			logger.info("Publishing IXVOVEX Version from file {}", name);

			publishCallback.onProgress("Validation of IXVOVEX Version " + name);
			permissionService.checkPermission(
				8,
				1073746944L,
				ticket,
				PROMSG_PROP_NOAUTHPUBAIM.getCode(),
				messageSource.getMessage(PROMSG_PROP_ERR),
				messageSource.getMessage(PROMSG_PROP_NOAUTHPUBAIM));

			ixvovexVersion.setAuthorization(authList.encode());
			ixvovexVersion.setOwner(userService.getUser(ticket.user.entity));
			// The random service name later names the IXVOVEX/<serviceName> folder that
			// deleteIxvovexVersion removes and that psGetRunDetails points workers at.
			ixvovexVersion.setServiceName(UUID.randomUUID().toString());
			// Timestamps use the server's default time zone in yyyy-MM-dd HH:mm:ss form, the same
			// format publishProject writes and getWebUIResourcePatchId parses.
			ixvovexVersion.setDatePublish(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

			logger.info("Unpacking file {}", name);
			PROPublishingInfo publishingInfo = ixvovexPublisher.publish(ixvovexVersion, retriever, publishCallback);
			logger.debug(messageSource.getMessage(PROMSG_PROP_PUBAIMOK, publishingInfo.name));

			// Notify the security event handler we have an added event
			securityEventHandler.handleEvent(IxvovexVersionSecurityEvent.added(ixvovexVersion));

			publishCallback.onComplete("Publishing successful of IXVOVEX Version " + name, publishingInfo);
		} catch (DaoException e) {
			ServiceException se = createServiceException(e);
			handleIxvovexPublishException(publishCallback, ixvovexVersion, se);
			throw se;
		} catch (Exception e) {
			// Any other failure, including UserException and TimeOutException, gets the same
			// cleanup and is rethrown unchanged.
			handleIxvovexPublishException(publishCallback, ixvovexVersion, e);
			throw e;
		}
	}

	/**
	 * Failure cleanup for IXVOVEX publishing: schedules asynchronous removal of the work folder if
	 * the publisher set one, then sends the exception's message to onError.
	 */
	private void handleIxvovexPublishException(IPROPublishCallback publishCallback, PROPublishingIxvovex ixvovexVersion, Exception e) throws TimeOutException {
		if (!ixvovexVersion.getWorkFolder().isEmpty()) {
			fileService.removeFileOrDirectoryAsync(ixvovexVersion.getWorkFolder());
		}
		publishCallback.onError(e.getMessage());
	}

	/**
	 * Resolves the stored version by serviceName when it is non-empty, otherwise by name; with
	 * both empty it throws INVVERREF without touching the database. Lookup failures surface as
	 * DaoException for the caller to translate.
	 */
	private PROPublishingIxvovex getIxvovexVersion(PROIxvovex ixvovex) throws UserException, DaoException {
		final PROPublishingIxvovex ixvovexVersion;

		if (!StringUtils.isEmpty(ixvovex.serviceName)) {
			ixvovexVersion = projectService.getIxvovexByServiceName(ixvovex.serviceName);
		} else if (!StringUtils.isEmpty(ixvovex.name)) {
			ixvovexVersion = projectService.getIxvovexByName(ixvovex.name);
		} else {
			throw new ServiceException(PROMSG_PROP_INVVERREF.getCode(), messageSource.getMessage(PROMSG_PROP_ERR), messageSource.getMessage(PROMSG_PROP_INVVERREF));
		}

		return ixvovexVersion;
	}

	/**
	 * Needs flag 8 on the version. The same encoded rights go to the storage object backing the
	 * version and to the version record so both stay in step; the object is saved before the
	 * version.
	 */
	private PROIxvovexEntry psUpdateIxvovexVersionInfo(PROTicket ticket, PROIxvovex ixvovex, String description, EntityAuthorizationList authList) throws UserException {
		PROPublishingIxvovex ixvovexVersion;

		try {
			ixvovexVersion = getIxvovexVersion(ixvovex);
		} catch (DaoException e) {
			throw new ServiceException(PROMSG_PROP_INVVERREF.getCode(), messageSource.getMessage(PROMSG_PROP_ERR), messageSource.getMessage(PROMSG_PROP_INVVERREF), e);
		}
		checkTicketAccessToIxvovex(ticket, 8, ixvovexVersion, PROMSG_PROP_NOAUTHWRITEAIM);
		PROStorageObject object = ixvovexVersion.getObjectVersion().getObject();
		object.setAuthorization(authList.encode());
		ixvovexVersion.setDescription(description);
		ixvovexVersion.setAuthorization(authList.encode());

		objectDao.update(object);
		projectService.updateIxvovexVersion(ixvovexVersion);
		logger.debug(messageSource.getMessage(PROMSG_PROP_UPTAIMOK));
		return PublishingHelper.createPROIxvovexEntry(ixvovexVersion);
	}

	/**
	 * Permission check against the version's stored authorization; the error text includes the
	 * version name and uses the PROS error title, whereas the project check uses PROP.
	 */
	private void checkTicketAccessToIxvovex(PROTicket ticket, int permissionFlags, PROPublishingIxvovex ixvovexVersion, Message errorMessage) throws ExpectedUserException {
		permissionService.checkPermission(permissionFlags,
			ixvovexVersion.getAuthorization(),
			ticket,
			errorMessage.getCode(),
			messageSource.getMessage(PROMSG_PROS_ERR),
			messageSource.getMessage(errorMessage, ixvovexVersion.getName()));
	}

	/**
	 * Refuses deletion while projects still use the version, then delegates to
	 * deleteIxvovexVersion; an unknown reference becomes INVVERREF. Returns 0 on success.
	 */
	private int psDeleteIxvovexVersion(PROTicket ticket, PROIxvovex ixvovex) throws TimeOutException, UserException, DaoException {

		logger.debug("entering");
		PROPublishingIxvovex ixvovexVersion;
		try {
			ixvovexVersion = getIxvovexVersion(ixvovex);
		} catch (DaoException e) {
			throw new ServiceException(PROMSG_PROP_INVVERREF.getCode(), messageSource.getMessage(PROMSG_PROP_ERR),
				messageSource.getMessage(PROMSG_PROP_INVVERREF), e);
		}

		logger.trace("Check the published applications first, fail if present");
		List<PROPublishingProject> projects = projectService.getAllProjects(ixvovexVersion);
		// Deletion is refused while any project still uses this IXVOVEX version; the message lists
		// them as name/version.
		if (projects != null && !projects.isEmpty()) {
			// Two projects produce for example Alpha/1.0, Beta/2.3; the separator is added only
			// before the second and later entries.
			StringBuilder linkedProjects = new StringBuilder();
			for (PROPublishingProject project : projects) {
				if (linkedProjects.length() > 0)
					linkedProjects.append(", ");
				linkedProjects.append(project.getName()).append("/").append(project.getVersion());
			}
			throw new ServiceException(PROMSG_PROP_DELLINKEDPROJECTS.getCode(),
				messageSource.getMessage(PROMSG_PROP_DELLINKEDPROJECTS, linkedProjects.toString()));
		}

		deleteIxvovexVersion(ticket, ixvovexVersion);

		logger.debug(messageSource.getMessage(PROMSG_PROP_DELAIMOK));
		return 0;
	}

	/**
	 * Checks flag 8 on the version, deletes the record with the master ticket rather than the
	 * caller's, schedules asynchronous removal of its files and emits a deleted security event.
	 * Because removal is asynchronous, the folder may still exist when this returns.
	 */
	private void deleteIxvovexVersion(PROTicket ticket, PROPublishingIxvovex ixvovexVersion) throws DaoException, UserException, TimeOutException {
		logger.info("Deleting IXVOVEX Version {}", ixvovexVersion.getName());
		logger.trace("Checking permissions for IXVOVEX Version {}", ixvovexVersion.getName());
		logger.trace("To delete an ixvovex version info is necessary to have write access to the ixvovex version");
		checkTicketAccessToIxvovex(ticket, 8, ixvovexVersion, PROMSG_PROP_NOAUTHWRITEAIM);

		logger.trace("Deleting IXVOVEX Version {} from DB", ixvovexVersion.getName());
		PROTicket masterTicket = ticketSupport.getMasterTicket();
		projectService.deleteIxvovexVersion(masterTicket, ixvovexVersion);

		logger.trace("Deleting IXVOVEX Version {} from file system", ixvovexVersion.getName());
		String serviceName = ixvovexVersion.getServiceName();
		// Files are removed only when a service name exists, since it names the folder under
		// IXVOVEX.
		if (serviceName != null) {
			String publishingData = getWorkspaceValue() + File.separator + "IXVOVEX" + File.separator + serviceName;
			logger.debug("Deleting publishing data from {}", publishingData);
			fileService.removeFileOrDirectoryAsync(publishingData);
		}

		// Notify the security event handler we have a deleted event
		securityEventHandler.handleEvent(IxvovexVersionSecurityEvent.deleted(ixvovexVersion));

		logger.info("Done deleting IXVOVEX Version {}", ixvovexVersion.getName());
	}

	/**
	 * Maps a published project to the result passed to onComplete; serviceName carries the storage
	 * object version id, which is also the MODELS subfolder name psDeleteProject removes.
	 */
	private PROPublishingInfo createPROPublishingInfo(PROPublishingProject result) {
		PROPublishingInfo pubInfo = new PROPublishingInfo();
		pubInfo.name = result.getName();
		pubInfo.serviceName = result.getObjectVersion().getId();
		pubInfo.version = result.getVersion();
		return pubInfo;
	}

	/**
	 * Creates <publishing folder>/MODELS/<id> with rwxr-xr-x permissions if absent and returns its
	 * full path; buildPath is the folder-relative form used only in the error message.
	 */
	private String createWorkFolder(String id) throws ServiceException {
		final String buildPath = File.separator + "MODELS" + File.separator + id;
		String workspaceProjectBaseFolder = getWorkspaceValue() + File.separator + "MODELS";
		String wrkFolder = workspaceProjectBaseFolder + File.separator + id;

		try {
			fileService.createDirectoryIfNotExists(wrkFolder, "rwxr-xr-x");
		} catch (IOException e) {
			throw new ServiceException(PROMSG_PROP_PROJECTENV.getCode(),
				messageSource.getMessage(PROMSG_PROP_PUBMODERR),
				messageSource.getMessage(PROMSG_PROP_PROJECTENV, buildPath), e);
		}
		return wrkFolder;
	}

	/**
	 * Core of project publishing: validates, downloads the package into a fresh work folder,
	 * stores it in PublicData/ClientApplication, creates project and session, optionally verifies,
	 * applies the final rights, creates the shared cases bucket and, for UPDATE_INVALIDATE_OLD,
	 * retires the previous project. The finally block always schedules removal of the work folder
	 * and calls removeSessionAndProject with the removal flag.
	 */
	private PROPublishingInfo publishProject(PROTicket ticket, PROProject project, IFileRetriever retriever,
											 ProjectPublishingCharacteristics pubChar, PublishAction action, String categoryId, DataSessionType sessionType,
											 IPROPublishCallback progressCallback)
		throws TimeOutException, UserException, DaoException {
		PROSessionRequest session = null;
		PROPublishingProject pproject = new PROPublishingProject(project);
		// The flag is true only between project creation and the last successful step, so a
		// failure during validation or upload passes false and a failure after
		// createProjectAndSession passes true.
		boolean removeProject = true;
		String wrkFolder = null;
		try {
			removeProject = false;
			logger.info("PublishProject: " + project.name + " " + project.version);
			PROAuthenticationUser user = userService.getUser(ticket.user);

			PublishActionBehavior behavior = PublishActionBehavior.getValue(action.behavior);

			validateProjectPublishing(ticket, project, retriever, pubChar, action, progressCallback, behavior);

			progressCallback.onProgress("Downloading the file");
			// The same random id names the work folder and the session request.
			String id = UUID.randomUUID().toString();

			// Create the folder to store the incoming file
			wrkFolder = createWorkFolder(id);

			String fileName = retriever.GetName();

			String projectPath = wrkFolder + File.separator + fileName;
			// Rejects names that escape or equal the work folder, such as ../x or an empty name,
			// before anything is written to disk.
			if (!isInsideFolder(wrkFolder, projectPath)) {
				throw new ExpectedUserException(PROMSG_PROP_INVPACK.getCode(),
					messageSource.getMessage(PROMSG_PROP_PUBMODERR),
					messageSource.getMessage(PROMSG_PROP_INVPACK, fileName));
			}
			fileRetrieverHelper.downloadFile(retriever, projectPath);

			// During creation and verification only the publisher has rights on session and
			// project; the characteristics' rights are applied afterwards.
			EntityAuthorizationList publishAuth = new EntityAuthorizationList();
			publishAuth.add(new EntityAuthorization(new Entity(ticket.user.entity), new Authorization(true, true, true)));

			session = new PROSessionRequest(id);
			session.setProject(project.name);
			session.setProjectVersion(project.version);
			session.setOwner(userService.getUser(ticket.user.entity));
			session.setAuthorization(publishAuth.encode());
			PROSessionRequestInfo sessionInfo = new PROSessionRequestInfo();
			sessionInfo.setId(session.getId());

			progressCallback.onProgress("Adding file to storage");
			String[] clientBucketPath = {"PublicData", "ClientApplication"};
			// Storage writes use the master ticket, while the stored package object already
			// receives the final rights from the characteristics.
			PROTicket masterTicket = ticketSupport.getMasterTicket();

			// add a record to the object repository and add the file to the storage
			String projectStoredID = ss.PutObjectVersionLocal(
				masterTicket,
				clientBucketPath,
				project.name + "_" + project.version,
				fileName,
				pubChar.getAuthorizationList().getPROEntityAuthorizationList(),
				projectPath);
			logger.trace("projectPath={}", projectPath);

			// configure the publishing project
			pproject.setIxvovexVersion(projectService.getIxvovexByName(pubChar.getIxvovexVersionId()));
			// A description still empty after validation falls back to the project name.
			if (pubChar.getDescription().isEmpty()) {
				pubChar.setDescription(project.name);
			}

			pproject.setDescription(pubChar.getDescription());
			pproject.setAttributeList(pubChar.getAttributes());
			pproject.setAuthorization(publishAuth.encode());
			pproject.setOwner(userService.getUser(ticket.user.entity));

			setCategory(categoryId, pproject);

			// from here on a failure removes the project again
			removeProject = true;
			projectService.createProjectAndSession(pproject, session, sessionInfo, projectStoredID);

			// Only auto runs a verify session, after which the project is reloaded so later saves
			// start from the state the verify run left; webui marks the in-memory project before
			// the following save, and winui does neither.
			if (sessionType == DataSessionType.auto) {
				progressCallback.onProgress("Running verify session");
				runVerify(user, session, pproject);

				// refresh state
				pproject = projectService.getProject(project);
			} else if (sessionType == DataSessionType.webui) {
				// mark as a WebUI project
				pproject.markAsWebUi();
			}
			// From here on the characteristics' rights replace the publisher-only rights on the
			// project and, through updateProjectAndStorageObjectAuth, on the stored package.
			pproject.setAuthorization(pubChar.getAuthorizationList().encode());

			// updating the publishing date to be now
			pproject.setDatePublish(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

			String finalAuth = pubChar.getAuthorizationList().encode();
			logger.info("Updating project and storage object auth for projectStoredID={}", projectStoredID);
			projectService.updateProjectAndStorageObjectAuth(pproject, projectStoredID, finalAuth);

			// createSharedCasesFolder raises every entry of the characteristics list to full
			// rights, so it runs only after finalAuth has been encoded from that list.
			progressCallback.onProgress("Creating shared cases folder");
			createSharedCasesFolder(project, pubChar.getAuthorizationList());

			// Invalidate the previous version
			if (behavior.isInvalidate()) {
				progressCallback.onProgress("Invalidating previous version");
				// The new project takes over the old one's tags and is saved first; the old one's
				// tags are then emptied and its rights rebuilt from the new project's list.
				PROPublishingProject updateProject = projectService.getProjectWithTags(action.updateProject);

				pproject.setTags(new HashSet<>(updateProject.getTags()));
				projectService.updateProject(pproject);

				// clear tags
				updateProject.setTags(Collections.emptySet());

				EntityAuthorizationList updAuthlist = new EntityAuthorizationList();

				// invalidate the old one; of the new permissions only execute is kept,
				// and only where it is allowed and not denied
				List<EntityAuthorization> newAuthorizationList = EntityAuthorizationList.decode(pproject.getAuthorization());
				// Example: new rights [0: all, A: read and execute, B: execute with deny] become
				// [A: execute, B: nothing, 0: all] on the old project; entity 0 is skipped in the
				// loop and re-added last with every right.
				for (EntityAuthorization entityAuthorization : newAuthorizationList) {
					if (entityAuthorization.getEntity().encode() == 0) {
						continue;
					}
					// no read/write; execute only if allowed and not denied
					boolean enableExecute = entityAuthorization.getAuth().getExecute() && !entityAuthorization.getAuth().getDeny();
					updAuthlist.add(new Entity(entityAuthorization.getEntity().encode()), new Authorization(false, false, enableExecute));
				}
				updAuthlist.add(new Entity(0), new Authorization(true, true, true));
				updateProject.setAuthorization(updAuthlist.encode());
				projectService.updateProject(updateProject);

				// The event carries details of both the old and the new project, after the old
				// project's new rights are saved.
				securityEventHandler.handleEvent(new ProjectInvalidatedSecurityEvent(new ProjectSecurityEventDetails(updateProject), new ProjectSecurityEventDetails(pproject)));
			}

			logger.debug(messageSource.getMessage(PROMSG_PROP_PUBMODOK));
			// Cleared before the added event so that a failure in event handling does not remove
			// the already completed project.
			removeProject = false;

			// final lap, notify the security event handler that we have a new project
			securityEventHandler.handleEvent(new ProjectAddedSecurityEvent(pproject, behavior.name()));

			return createPROPublishingInfo(pproject);
		} finally {
			// The work folder only held the downloaded copy, so it is removed on success and
			// failure alike.
			if (StringUtils.isNotEmpty(wrkFolder)) {
				fileService.removeFileOrDirectoryAsync(wrkFolder);
			}
			projectService.removeSessionAndProject(ticketSupport.getMasterTicket(), session, pproject, removeProject);
		}
	}

	/**
	 * Runs before any file is written: publish permission against a fixed authorization value,
	 * non-empty name and version, no existing project with that name and version, update defaults
	 * from the old project, flag 4 on the chosen IXVOVEX version, name and version validation, the
	 * .aimmspack extension and a description of at most 255 characters.
	 */
	private void validateProjectPublishing(PROTicket ticket, PROProject project, IFileRetriever retriever, ProjectPublishingCharacteristics pubChar, PublishAction action, IPROPublishCallback progressCallback, PublishActionBehavior behavior) throws DaoException, TimeOutException, UserException {
		progressCallback.onProgress("Validation");

		permissionService.checkPermission(
			8,
			1073748992L,
			ticket,
			PROMSG_PROP_NOAUTHPUBAPP.getCode(),
			messageSource.getMessage(PROMSG_PROS_ERR),
			messageSource.getMessage(PROMSG_PROP_NOAUTHPUBAPP));

		if (StringUtils.isEmpty(project.name) || StringUtils.isEmpty(project.version)) {
			throw new ExpectedUserException(PROMSG_PROP_INVMODSPEC.getCode(), messageSource.getMessage(PROMSG_PROS_ERR),
				messageSource.getMessage(PROMSG_PROP_INVMODSPEC));
		}

		if (projectService.projectExists(project)) {
			throw new ExpectedUserException(PROMSG_PROP_MODEXISTS.getCode(), messageSource.getMessage(PROMSG_PROS_ERR),
				messageSource.getMessage(PROMSG_PROP_MODEXISTS, project.name, project.version));
		}

		if (behavior.isUpdate()) {
			progressCallback.onProgress("Checking old project");
			fillUpdateCharacteristics(pubChar, action);
		}

		// Runs after fillUpdateCharacteristics so an update that names no IXVOVEX version is
		// checked against the one inherited from the old project.
		checkTicketAccessToIxvovex(ticket, 4, projectService.getIxvovexByName(pubChar.getIxvovexVersionId()), PROMSG_PROP_NOAUTHREADAIM);

		// The trimmed values are written back into the caller's PROProject, so storage keys, the
		// session and the project record all use the trimmed name and version.
		project.name = project.name.trim();
		project.version = project.version.trim();

		IdValidator validator = new IdValidator();

		InputValidationResult validationResult = validator.validate(project.name);

		if (validationResult.failed()) {
			throw new ExpectedUserException(PROMSG_PROP_INVMODNAME.getCode(),
				messageSource.getMessage(PROMSG_PROP_ERR),
				messageSource.getMessage(PROMSG_PROP_INVMODNAME, project.name, "name", messageSource.getMessage(validationResult.getDescription())));
		}

		VersionValidator versionValidator = new VersionValidator();

		validationResult = versionValidator.validate(project.version);

		if (validationResult.failed()) {
			throw new ExpectedUserException(PROMSG_PROP_INVMODNAME.getCode(),
				messageSource.getMessage(PROMSG_PROP_ERR),
				messageSource.getMessage(PROMSG_PROP_INVMODNAME, project.version, "version", messageSource.getMessage(validationResult.getDescription())));
		}

		String fileName = retriever.GetName();

		if (!extensionMatchesAimmspack(retriever.GetName())) {
			throw new ExpectedUserException(PROMSG_PROP_INVPACK.getCode(),
				messageSource.getMessage(PROMSG_PROP_PUBMODERR),
				messageSource.getMessage(PROMSG_PROP_INVPACK, fileName));
		}

		// Applied after update defaults, so an inherited description over 255 characters also
		// fails; StringUtils.length counts null as 0.
		if (StringUtils.length(pubChar.getDescription()) > 255) {
			throw new ExpectedUserException(PROMSG_PROP_DESCRIPTION_TOO_LONG.getCode(),
				messageSource.getMessage(PROMSG_PROP_ERR),
				messageSource.getMessage(PROMSG_PROP_DESCRIPTION_TOO_LONG, 255));
		}
	}

	/**
	 * Both paths are made absolute and normalized so .. segments cannot escape; e.g. folder
	 * /w/M/id with path /w/M/id/../x resolves to /w/M/x and fails. startsWith compares whole path
	 * components, so /w/M/id2 is outside too, and the folder itself is rejected.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		Path base = Paths.get(folder).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}

	/**
	 * Both sides are lower-cased first, so Model.AIMMSPACK matches while model.aimmspack.zip or a
	 * name without extension does not.
	 */
	static boolean extensionMatchesAimmspack(String fileName) {
		// compare the extension case-insensitively
		return FilenameUtils.isExtension(StringUtils.lowerCase(fileName), StringUtils.lowerCase("aimmspack"));
	}

	/**
	 * Loads the project in action.updateProject, which must exist, and fills description, IXVOVEX
	 * version id and attributes from it only where the caller left them empty. The rights are
	 * always replaced by those of the old project's stored object, dropping the publisher-only
	 * list PublishProject built.
	 */
	private void fillUpdateCharacteristics(ProjectPublishingCharacteristics pubChar, PublishAction action) throws ServiceException, DaoException {
		if (!projectService.projectExists(action.updateProject)) {
			throw new ServiceException(PROMSG_PROP_NOUPDATEMOD.getCode(), messageSource.getMessage(PROMSG_PROS_ERR),
				messageSource.getMessage(PROMSG_PROP_NOUPDATEMOD, action.updateProject.name, action.updateProject.version));
		}
		PROPublishingProject updateProject = projectService.getProject(action.updateProject);

		// Description, IXVOVEX version and attributes only fall back to the old project's values
		// when the caller left them empty.
		if (StringUtils.isEmpty(pubChar.getDescription())) {
			pubChar.setDescription(updateProject.getDescription());
		}

		if (StringUtils.isEmpty(pubChar.getIxvovexVersionId())) {
			pubChar.setIxvovexVersionId(updateProject.getIxvovexVersion().getName());
		}

		if (pubChar.getAttributes() == null || pubChar.getAttributes().isEmpty()) {
			pubChar.setAttributes(KeyValuePairList.decode(updateProject.getAttributes()));
		}

		pubChar.setAuthorizationList(new EntityAuthorizationList(updateProject.getObjectVersion().getObject().getAuthorization()));
	}

	/**
	 * Starts a verify session with timeout 120000 and a state-change timeout 60000 longer, 180000,
	 * then requires the session to have reached AS_FINISHED. A failed start or a non-finished
	 * state sends a terminate request before throwing CANNOTVERIF with the session id; a database
	 * error while reading the state is wrapped without one.
	 */
	private void runVerify(PROAuthenticationUser user, PROSessionRequest session, PROPublishingProject pproject) throws ServiceException {
		logger.debug("VerifyProject: {}/{}", pproject.getName(), pproject.getVersion());
		String sessionId = session.getId();

		long timeout = 120000L;
		long stateChangeTimeout = timeout + 60000L;
		logger.info("stateChangeTimeout: {}", stateChangeTimeout);

		try {
			sessionStateChangeService.startVerifySession(user, session, pproject, timeout, stateChangeTimeout);
		} catch (ServiceException e) {
			logger.info("Session verification did not complete: {}", e.getMessage());
			sessionStateChangeService.sendSessionTerminateRequest(sessionId);
			throw new ServiceException(PROMSG_PROP_CANNOTVERIF.getCode(),
				messageSource.getMessage(PROMSG_PROP_CANNOTVERIF, sessionId, e.getMessage()), e);
		}

		// check whether finished successfully
		try {
			Optional<IxvovexSessionState> state = projectService.getSessionState(sessionId);
			logger.info("Session state is {}", state.map(Enum::name).orElse("UNKNOWN"));
			// A missing state counts as AS_ERROR, so only an explicit AS_FINISHED passes.
			if (state.orElse(AS_ERROR) != AS_FINISHED) {
				logger.info("Session verification failed");
				sessionStateChangeService.sendSessionTerminateRequest(sessionId);

				// The session is reloaded to fetch the error message the verify run recorded;
				// without one a generic text is used.
				session = sessionService.getSession(sessionId);
				String msg = session.getSessionRequestInfo().getErrorMessage();
				if (StringUtils.isEmpty(msg))
					msg = "Session didn't finish successfully";
				throw new ServiceException(PROMSG_PROP_CANNOTVERIF.getCode(),
					messageSource.getMessage(PROMSG_PROP_CANNOTVERIF, sessionId, msg));
			}
		} catch (DaoException e) {
			throw new ServiceException(PROMSG_PROP_CANNOTVERIF.getCode(),
				messageSource.getMessage(PROMSG_PROP_CANNOTVERIF, sessionId, "Database exception"),
				createServiceException(e));
		}
	}

	/**
	 * Requires the project and IXVOVEX version to exist, flag 16 on the version, flag 8 on the
	 * project, a storage object behind the project and a description of at most 255 characters. It
	 * then writes the new rights to both storage object and project, refreshes the shared cases
	 * bucket and emits permission and update security events as needed.
	 */
	private PROProjectEntry psUpdateProjectInfo(PROTicket ticket, PROProject project, String ixvovexVersionId, EntityAuthorizationList auth, List<KeyValuePair> attributes, String description, String categoryId)
		throws UserException, DaoException {

		if (!projectService.projectExists(project)) {
			throw new ServiceException(PROMSG_PROP_INVMODREF.getCode(), messageSource.getMessage(PROMSG_PROP_ERR), messageSource.getMessage(PROMSG_PROP_INVMODREF));
		}

		if (!projectService.ixvovexExists(ixvovexVersionId)) {
			throw new ServiceException(PROMSG_PROP_INVVERREF.getCode(), messageSource.getMessage(PROMSG_PROP_ERR),
				messageSource.getMessage(PROMSG_PROP_INVVERREF));
		}

		PROPublishingIxvovex ixvovexVersion = projectService.getIxvovexByName(ixvovexVersionId);
		checkTicketAccessToIxvovex(ticket, 16, ixvovexVersion, PROMSG_PROP_NOAUTHEXECAIM);
		PROPublishingProject pproject = projectService.getProject(project);
		checkTicketAccessToProject(ticket, 8, pproject, PROMSG_PROP_NOAUTHUPDAPP);
		PROStorageObjectVersion objectVersion = pproject.getObjectVersion();

		PROStorageObject object = (objectVersion == null) ? null : objectVersion.getObject();
		if (objectVersion == null || object == null) {
			throw new ServiceException(PROMSG_PROP_INVFILEREF.getCode(), messageSource.getMessage(PROMSG_PROP_PUBMODERR), messageSource.getMessage(PROMSG_PROP_INVFILEREF));
		}

		if (StringUtils.length(description) > 255) {
			throw new ServiceException(PROMSG_PROP_DESCRIPTION_TOO_LONG.getCode(),
				messageSource.getMessage(PROMSG_PROP_ERR),
				messageSource.getMessage(PROMSG_PROP_DESCRIPTION_TOO_LONG, 255));
		}

		String newAuth = auth.encode();
		String oldAuth = pproject.getAuthorization();
		// Edited means description or attributes differ from what is stored; rights changes are
		// reported separately by comparing oldAuth and newAuth.
		boolean isProjectEdited = !description.equals(pproject.getDescription())
				|| !KeyValuePairList.toString(attributes).equals(pproject.getAttributes());

		object.setAuthorization(newAuth);
		pproject.setAuthorization(newAuth);
		pproject.setDescription(description);
		pproject.setAttributeList(attributes);

		// when the category is set to DO_NOT_UPDATE_CATEGORY, don't set it
		if (!categoryId.equals(DO_NOT_UPDATE_CATEGORY)) {
			// A stored null category compares as the empty string; e.g. passing an empty id for a
			// project without category leaves the edited flag as it was, while passing any id does
			// set it.
			isProjectEdited |= !categoryId.equals(pproject.getCategory() == null ? "" : pproject.getCategory().getId());
			setCategory(categoryId, pproject);
		}

		// Any failure of either save is reported to the caller as user error 1001 with the
		// permissions-limit text.
		try {
			objectDao.update(object);
			projectService.updateProject(pproject);
		} catch (Exception exception) {
			throw new UserException(1001, "The number of permissions has been reached!");
		}

		// Runs after newAuth has been encoded, since it raises every entry of auth to full rights
		// for the cases bucket.
		createSharedCasesFolder(project, auth);

		logger.debug(messageSource.getMessage(PROMSG_PROP_UPTMODOK));

		// Compares the encoded strings, so only a textual change of the stored rights produces the
		// permissions event.
		if (!newAuth.equals(oldAuth)) {
			logger.info("Permissions have changed for {}/{}", pproject.getName(), pproject.getVersion());
			projectPermissionsSecurityEventHelper.handleEvent(new ProjectSecurityEventDetails(pproject), newAuth, oldAuth);
		}

		// only signal an updated event for an edited project that has a publishing date
		if (isProjectEdited && pproject.getDatePublish() != null) {
			securityEventHandler.handleEvent(new ProjectUpdatedSecurityEvent(pproject));
		}

		return PublishingHelper.createProjectEntry(pproject);
	}

	/**
	 * Project counterpart of checkTicketAccessToIxvovex, checked against the project's stored
	 * authorization with the project name in the message.
	 */
	private void checkTicketAccessToProject(PROTicket ticket, int permissionFlags, PROPublishingProject project, Message errorMessage) throws ExpectedUserException {
		permissionService.checkPermission(permissionFlags,
			project.getAuthorization(),
			ticket,
			errorMessage.getCode(), messageSource.getMessage(PROMSG_PROP_ERR),
			messageSource.getMessage(errorMessage, project.getName()));
	}

	/**
	 * An empty id removes the category; any other id is looked up through ProjectCategoryDao and
	 * the result assigned as found.
	 */
	private void setCategory(String categoryId, PROPublishingProject pproject) throws DaoException {
		if (categoryId.isEmpty()) {
			pproject.setCategory(null);
		} else {
			// the category id is not validated
			pproject.setCategory(projectCategoryDao.find(categoryId));
		}
	}

	/**
	 * Read-only project lookup; unknown projects give INVMODREF and the ticket needs flag 4 on the
	 * project.
	 */
	private PROProjectEntry psGetProjectInfo(PROTicket ticket, PROProject project) throws UserException, DaoException {

		if (!projectService.projectExists(project)) {
			throw new ServiceException(PROMSG_PROP_INVMODREF.getCode(), messageSource.getMessage(PROMSG_PROP_ERR),
				messageSource.getMessage(PROMSG_PROP_INVMODREF));
		}

		PROPublishingProject pproject = projectService.getProject(project);
		checkTicketAccessToProject(ticket, 4, pproject, PROMSG_PROP_NOAUTHUPDAPP);

		logger.debug(messageSource.getMessage(PROMSG_PROP_RETMODOK));
		return PublishingHelper.createProjectEntry(pproject);
	}

	/**
	 * After checking flag 8 it removes the project's data sessions, deletes the record with the
	 * master ticket, removes WebUI resources, schedules removal of the MODELS/<object version id>
	 * folder, possibly deletes the shared cases bucket and emits a deleted security event. Returns
	 * 0.
	 */
	private int psDeleteProject(PROTicket ticket, PROProject project) throws TimeOutException, UserException, DaoException {

		logger.debug("entering");

		if (!projectService.projectExists(project)) {
			logger.debug(messageSource.getMessage(PROMSG_PROP_RETMODNONE), messageSource.getMessage(PROMSG_PROP_ERR),
				messageSource.getMessage(PROMSG_PROP_RETMODNONE, project.name, project.version));
			throw new ServiceException(PROMSG_PROP_INVMODREF.getCode(), messageSource.getMessage(PROMSG_PROP_ERR),
				messageSource.getMessage(PROMSG_PROP_INVMODREF));
		}
		PROPublishingProject pproject = projectService.getProject(project);

		checkTicketAccessToProject(ticket, 8, pproject, PROMSG_PROP_NOAUTHWRITEAPP);

		dataSessionManagerService.removeDataSessions(pproject);

		PROTicket masterTicket = ticketSupport.getMasterTicket();
		projectService.deleteProject(masterTicket, pproject);
		webuiPublishingService.deleteWebuiProjectResources(pproject, getWorkspaceValue());

		// delete publishing data
		String publishingData = getWorkspaceValue() + File.separator + "MODELS" + File.separator + pproject.getObjectVersion().getId();
		logger.debug("Deleting publishing data from {}", publishingData);
		fileService.removeFileOrDirectoryAsync(publishingData);

		// Runs after the record is gone so that exists(project.name) only sees other versions of
		// the same project.
		deleteSharedCases(project);
		securityEventHandler.handleEvent(new ProjectDeletedSecurityEvent(new ProjectSecurityEventDetails(pproject)));

		logger.debug(messageSource.getMessage(PROMSG_PROP_DELMODOK));
		return 0;
	}

	/**
	 * The bucket is shared by every version with that project name, so it is deleted only when no
	 * such project remains; the bucket path uses the lower-cased name.
	 */
	private void deleteSharedCases(PROProject project) throws UserException {
		if (!projectService.exists(project.name)) {
			PROTicket masterTicket = ticketSupport.getMasterTicket();
			String[] path = { "PublicData", "Cases", StringUtils.lowerCase(project.name) };
			if (ss.bucketExists(path)) {
				logger.info("Deleting shared cases bucket for {}", project.name);
				ss.DeleteBucket(masterTicket, path);
			} else {
				logger.warn("Shared cases bucket for {} not found, won't try to delete it", project.name);
			}
		}
	}

	/**
	 * Takes the project's own limit when it is positive and below the account limit, otherwise the
	 * account limit. E.g. project 2048 with account 4096 gives 2048; project 0 or 8192 with
	 * account 4096 gives 4096.
	 */
	private static int minOrDefaultMax(int projectMax, int accountMax) {
		int result = accountMax;
		if (projectMax > 0) {
			result = Math.min(projectMax, result);
		}
		return result;
	}

	/**
	 * Maps a missing context value to 0, so an unset account limit makes minOrDefaultMax return 0
	 * whenever the project value is positive or not.
	 */
	int orNull(Integer val) {
		return orNull(val, 0);
	}

	int orNull(Integer val, int defaultValue) {
		if (val == null) {
			return defaultValue;
		}
		return val;
	}

	/**
	 * Assembles the worker setup for running a project with a named license profile: checks
	 * existence and flag 16, derives paths from the publishing and install folders, and attaches
	 * the profile's capacity, name and profile plus the WebUI resource patch id.
	 */
	private PROWorkerSetup psGetRunDetails(PROTicket ticket, PROProject project, String profileName) throws UserException, DaoException {
		PROWorkerSetup wsInfo = new PROWorkerSetup();

		if (!projectService.projectExists(project)) {
			logger.debug(messageSource.getMessage(PROMSG_PROP_RETMODNONE, project.name, project.version));
			throw new ServiceException(PROMSG_PROP_INVMODREF.getCode(), messageSource.getMessage(PROMSG_PROP_ERR),
				messageSource.getMessage(PROMSG_PROP_INVMODREF));
		}

		PROPublishingProject pproject = projectService.getProject(project);
		checkTicketAccessToProject(ticket, 16, pproject, PROMSG_PROP_NOAUTHEXECAPP);
		PROPublishingIxvovex ixvovexVersion = pproject.getIxvovexVersion();

		String workspacePath = getWorkspaceValue();

		wsInfo.project = PublishingHelper.createProjectEntry(pproject);
		wsInfo.projectArguments = pproject.getAttributeList().getAttribute("Arguments");
		// E.g. publishing folder /p and service name S give /p/IXVOVEX/S/Bin, inside the folder
		// deleteIxvovexVersion removes.
		wsInfo.ixvovexServiceDllPath = workspacePath + File.separator + "IXVOVEX" + File.separator +
			ixvovexVersion.getServiceName() + File.separator + "Bin";
		wsInfo.ixvovexProLibrary = directoryStructureService.getProInstallFolder() + File.separator + "IxvovexPROLibrary";
		// The version's runtime and architecture select the subfolder, giving
		// <install>/IxvovexPROLibrary/<runtime>/<architecture>.
		wsInfo.projectDllPath = wsInfo.ixvovexProLibrary + File.separator + ixvovexVersion.getRuntime() + File.separator + ixvovexVersion.getArchitecture();
		wsInfo.ixvovexConfigFolder = directoryStructureService.getIxvovexConfigFolder();
		wsInfo.workspace = workspacePath;

		// An unknown profile name is an error here; only the two-argument overload falls back to a
		// default profile.
		Optional<SessionResource> profile = configurationService.getWorkerProfile(profileName);
		if (!profile.isPresent()) {
			logger.error("cannot find license-profile with name={}", profileName);
			throw new ServiceException(PROMSG_PROT_SESSMANERR.getCode(), "Unknown license-profile '" + profileName + "'");
		}

		SessionResource workerProfile = profile.get();
		WorkerLicenseInfo workerLicenseInfo = new WorkerLicenseInfo();
		workerLicenseInfo.capacity = workerProfile.getCapacity();
		workerLicenseInfo.name = workerProfile.getName();
		workerLicenseInfo.profile = workerProfile.getProfile();

		wsInfo.ixvovexLicenseProfile = workerLicenseInfo;
		wsInfo.webuiResourcePatchId = getWebUIResourcePatchId();

		logger.debug(messageSource.getMessage(PROMSG_PROS_INFOVEROK));
		return wsInfo;
	}

	/**
	 * Public wrapper around psGetLimits that converts DaoException to ServiceException with its
	 * localized message.
	 */
	@Override
	@Transactional(readOnly = true)
	public PROSessionLimits GetLimits(PROTicket ticket, PROProject project, int sessionType) throws TimeOutException, UserException {
		try {
			return psGetLimits(ticket, project, sessionType);
		} catch (DaoException e) {
			throw new ServiceException(e.getErrorCode(), messageSource.getMessage(e.getMessageObject(), e.getMessageParts()), e);
		}
	}

	/**
	 * Computes CPU and memory limits by session type: 0 and 1 use the solver limits and 2 the
	 * data-session limits, each capped by the project's positive values, while 3 takes the task
	 * limits from the execution context alone; any other type is an error.
	 */
	public PROSessionLimits psGetLimits(PROTicket ticket, PROProject project, int sessionType) throws UserException, DaoException {
		PROSessionLimits limits = new PROSessionLimits();

		if (!projectService.projectExists(project)) {
			logger.debug(messageSource.getMessage(PROMSG_PROP_RETMODNONE, project.name, project.version));
			throw new ServiceException(PROMSG_PROP_INVMODREF.getCode(), messageSource.getMessage(PROMSG_PROP_ERR),
				messageSource.getMessage(PROMSG_PROP_INVMODREF));
		}

		PROPublishingProject pproject = projectService.getProject(project);
		checkTicketAccessToProject(ticket, 16, pproject, PROMSG_PROP_NOAUTHEXECAPP);

		if (sessionType == 0) {
			limits.cpu = minOrDefaultMax(pproject.getSolveHardCPU(), orNull(ExecutionContextManager.getContext().getMaxSolverSessionCpuUnits()));
			limits.memory = minOrDefaultMax(pproject.getSolveMemory(), orNull(ExecutionContextManager.getContext().getMaxSolverSessionMemory()));
		} else if (sessionType == 1) {
			limits.cpu = minOrDefaultMax(pproject.getSolveHardCPU(), orNull(ExecutionContextManager.getContext().getMaxSolverSessionCpuUnits()));
			limits.memory = minOrDefaultMax(pproject.getSolveMemory(), orNull(ExecutionContextManager.getContext().getMaxSolverSessionMemory()));
		} else if (sessionType == 2) {
			limits.cpu = minOrDefaultMax(pproject.getDataHardCPU(), orNull(ExecutionContextManager.getContext().getMaxDataSessionCpuUnits()));
			limits.memory = minOrDefaultMax(pproject.getDataMemory(), orNull(ExecutionContextManager.getContext().getMaxDataSessionMemory()));
		} else if (sessionType == 3) {
			// Task sessions ignore project settings, and an unset context value gives 0.
			limits.cpu = orNull(ExecutionContextManager.getContext().getTaskSessionCpuUnits());
			limits.memory = orNull(ExecutionContextManager.getContext().getTaskSessionMemory());
		} else {
			logger.error("cannot determine limits for sessionType={}", sessionType);
			throw new ServiceException(PROMSG_PROT_SESSMANERR.getCode(), "Unknown sessionType=" + sessionType);
		}
		// The CPU value is divided by 1024 and rounded half up after selection, e.g. 1536 becomes
		// 2 and 512 becomes 1; memory is returned unchanged.
		limits.cpu = (int) Math.round(limits.cpu * 1.0 / 1024.0);
		return limits;
	}

	/**
	 * Returns the storage version id of the WebUI resource patch shipped in the install folder,
	 * uploading it when storage has no version or an older one. If the file is absent or any step
	 * throws, it logs and returns an empty string, so run details do not fail because of the
	 * patch.
	 */
	private String getWebUIResourcePatchId() {
		try {
			String[] WEBUI_PATCH_BUCKET_PATH = {"PublicData", "SessionIxvovexVersion"};
			String resourcePatchFilename = "WebUIResourcesPatch.7z";

			String pathOnDisk = directoryStructureService.getProInstallFolder() + File.separator + resourcePatchFilename;
			File fileOnDisk = new File(pathOnDisk);
			if (fileOnDisk.exists()) {
				PROTicket masterTicket = ticketSupport.getMasterTicket();
				String[] labels = {resourcePatchFilename};
				List<PROObjectInfo> objInfoList = ss.GetObjectInfo(masterTicket, WEBUI_PATCH_BUCKET_PATH, labels);
				PROObjectInfo resourcePatchInfo = objInfoList.get(0);
				// -1 stands for no stored version; being below any lastModified value, it forces
				// an upload.
				long resourceInStorageTime = -1L;
				if (resourcePatchInfo.lastVersionID != null && !resourcePatchInfo.lastVersionID.isEmpty()) {
					String[] ids = {resourcePatchInfo.lastVersionID};
					List<PROObjectVersionInfo> resourceInfoList = ss.GetVersionInfo(masterTicket, ids);
					PROObjectVersionInfo resourceVersionInfo = resourceInfoList.get(0);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					resourceInStorageTime = sdf.parse(resourceVersionInfo.createDate).getTime();
				}
				// Reuses the stored version when it was created no earlier than the file's last
				// modification, both compared as epoch milliseconds.
				if (resourceInStorageTime >= fileOnDisk.lastModified()) {
					return resourcePatchInfo.lastVersionID;
				}
				logger.info("getWebUIResourcePatchId: storing '" + pathOnDisk + "' into '" + resourcePatchFilename + "'");
				return ss.PutObjectVersionLocal(masterTicket, WEBUI_PATCH_BUCKET_PATH, resourcePatchFilename, resourcePatchFilename, IAuthenticationService.getReadForEveryone(), pathOnDisk);
			}
			logger.debug("getWebUIResourcePatchId: '" + pathOnDisk + "' does not exist");
		} catch (Exception ex) {
			logger.error("getWebUIResourcePatchId:", ex);
		}
		return "";
	}

	/**
	 * Picks the worker profile named by the project's ServerLicense attribute, or the configured
	 * default when getWorkerProfileOrDefault finds none by that name, and delegates with that
	 * profile's name.
	 */
	private PROWorkerSetup psGetRunDetails(PROTicket ticket, PROProject project) throws UserException, DaoException {
		PROPublishingProject pproject = projectService.getProject(project);

		String customWrkLicServer = pproject.getAttributeList().getAttribute("ServerLicense");
		SessionResource profile = configurationService.getWorkerProfileOrDefault(customWrkLicServer);
		logger.info("psGetRunDetails: profile name is {}", profile.getName());
		return psGetRunDetails(ticket, project, profile.getName());
	}

	/**
	 * Returns the client library version info, uploading the current client library and saving the
	 * configuration when the stored version differs from the running suite. A missing
	 * CLIENT_LIBRARY list is created under PUBLISHING before the check.
	 */
	@Override
	@Transactional(rollbackFor = {UserException.class})
	public PROVersion GetProVersion() throws UserException {
		try {
			ConfigurationParameterObject rootConfig = configObjectDao.getByName(ConfigurationParameterNames.BASE.getName());
			ConfigurationParameterList publishingConfig = (ConfigurationParameterList) rootConfig
				.getChild(ConfigurationParameterNames.PUBLISHING);
			ConfigurationParameterList config = publishingConfig.getList(ConfigurationParameterNames.CLIENT_LIBRARY.getName());

			// create the client library entry when it is missing
			if (config == null) {
				config = new ConfigurationParameterList();
				config.setName(ConfigurationParameterNames.CLIENT_LIBRARY.getName());
				config.setParent(publishingConfig);
				publishingConfig.getChildren().add(config);
			}

			// store the configuration when the client library had to be uploaded
			if (!checkStoredClientLibraryMatchesServerSuite(config)) {
				// Saved through the root object, which holds the new or changed CLIENT_LIBRARY
				// list as a child.
				configObjectDao.update(rootConfig);
			}

			// The version is parsed from the stored VERSION value, which after an upload is the
			// suite version just written.
			PROVersion curVer = parseProVersion(config.getStringValue(ConfigurationParameterNames.VERSION));
			curVer.clientLibraryVersion = config.getStringValue(ConfigurationParameterNames.OBJECT_ID_CLIENT_LIBRARY);
			logger.debug("Got current client library version {}", curVer);
			return curVer;
		} catch (DaoException e) {
			throw createServiceException(e);
		}
	}

	/**
	 * Returns true when the stored VERSION equals the suite version. Otherwise it uploads the
	 * client library, records the suite version and new object id in config and returns false so
	 * the caller saves; e.g. stored 4.90 against suite 4.91 triggers an upload.
	 */
	private boolean checkStoredClientLibraryMatchesServerSuite(ConfigurationParameterList config)
		throws UserException {
		String publishedVer = config.getStringValue(ConfigurationParameterNames.VERSION);
		String currentVer = versionService.getProSuiteVersion();

		if (!currentVer.equals(publishedVer)) {
			logger.info("Published version is {}, current version is {}, uploading current version", publishedVer, currentVer);

			String objId = putClientLibraryInStorage();
			config.setParameterValue(ConfigurationParameterNames.VERSION, currentVer);
			config.setParameterValue(ConfigurationParameterNames.OBJECT_ID_CLIENT_LIBRARY, objId);
			return false;
		}
		return true;
	}

	/**
	 * Splits on dots into major, minor, patch and revision; e.g. 4.91.2 fills three fields and
	 * leaves revision at its default. A non-numeric part also stops parsing, as
	 * InputMismatchException extends NoSuchElementException, so 4.x.1 sets only the major version.
	 */
	static PROVersion parseProVersion(String curVerStr) {
		PROVersion version = new PROVersion();
		try (Scanner scanner = new Scanner(curVerStr)) {
			scanner.useDelimiter("\\.");
			version.majorVersion = scanner.nextInt();
			version.minorVersion = scanner.nextInt();
			version.patch = scanner.nextInt();
			version.revision = scanner.nextInt();
		} catch (NoSuchElementException e) {
			// too few ints will simply stay 0
		}
		return version;
	}

	/**
	 * Uploads IxvovexPROLibrary.7z from the install folder to PublicData/ClientIxvovexLibrary with
	 * the master ticket and returns the new object version id.
	 */
	private String putClientLibraryInStorage() throws UserException {
		// everyone gets read and execute permission
		EntityAuthorizationList authListR = new EntityAuthorizationList(new Entity(Entity.EVERYONE), new Authorization(true, false, true));

		String[] clientBucketPath = {"PublicData", "ClientIxvovexLibrary"};
		String strFile = directoryStructureService.getProInstallFolder() + File.separator + "IxvovexPROLibrary" + File.separator + "IxvovexPROLibrary.7z";

		return ss.PutObjectVersionLocal(ticketSupport.getMasterTicket(), clientBucketPath, "IxvovexPROLibrary.7z", "IxvovexPROLibrary.7z", authListR.getPROEntityAuthorizationList(), strFile);
	}

	/**
	 * Creates or updates the PublicData/Cases/<project name> bucket for the listed entities, each
	 * raised to read, write and execute; the entries are changed in place before the list is
	 * converted for storage. Every version of the project shares this bucket.
	 */
	private void createSharedCasesFolder(PROProject project, EntityAuthorizationList authList) throws UserException {
		for (EntityAuthorization entityAuth : authList.getEntityAuthorizationList()) {
			// grant read, write and execute on the cases bucket to every entity
			Authorization auth = entityAuth.getAuth();
			auth.setRead(true);
			auth.setWrite(true);
			auth.setExecute(true);
			entityAuth.setAuth(auth);
		}

		PROTicket masterTicket = ticketSupport.getMasterTicket();
		String[] casesPath = {"PublicData", "Cases"};
		List<PROBucketInfo> infoList = ss.GetBucketInfo(masterTicket, casesPath, new String[]{project.name});
		// Only the first info entry is consulted, matching the single label requested.
		if (bucketExists(infoList)) {
			ss.UpdateBucket(masterTicket, infoList.get(0).path, authList.getPROEntityAuthorizationList());
		} else {
			ss.CreateBucket(masterTicket, casesPath, project.name, authList.getPROEntityAuthorizationList());
		}
	}

	/**
	 * An empty id on the first entry means the bucket does not exist.
	 */
	private boolean bucketExists(List<PROBucketInfo> infoList) {
		return !infoList.get(0).id.isEmpty();
	}

	/**
	 * Fixed phase 3 reported to the lifecycle support this bean inherits.
	 */
	@Override
	public int getPhase() {
		return 3;
	}

	/**
	 * Root folder for the MODELS and IXVOVEX subfolders used by publishing, deletion and run
	 * details.
	 */
	private String getWorkspaceValue() {
		return directoryStructureService.getPublishingFolder();
	}
}
