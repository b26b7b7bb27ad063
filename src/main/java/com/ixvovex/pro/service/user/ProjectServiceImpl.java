/*
 * Implements ProjectService mostly by delegating to injected DAOs for ixvovex versions, projects,
 * storage objects, object versions and session records. SessionService cleans up sessions, and
 * StorageService deletes stored object versions under a caller's ticket. Lookups check their keys
 * first and raise DaoException with the object-not-exist message when a key is null (or empty for
 * name lookups). Creation methods turn storage version ids into entities through objectVersionDao
 * before persisting. Most writers run in REQUIRES_NEW transactions, so they commit or roll back
 * apart from the caller. Deletions remove the database row first and then ask storage to drop the
 * linked object versions.
 */
package com.ixvovex.pro.service.user;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.dao.IPROPublishingIxvovexDao;
import com.ixvovex.pro.data.dao.IPROPublishingProjectDao;
import com.ixvovex.pro.data.dao.IPROSessionRequestDao;
import com.ixvovex.pro.data.dao.IPROSessionRequestInfoDao;
import com.ixvovex.pro.data.dao.IPROStorageObjectDao;
import com.ixvovex.pro.data.dao.IPROStorageObjectVersionDao;
import com.ixvovex.pro.data.entities.IxvovexSessionState;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.entities.PROSessionRequestInfo;
import com.ixvovex.pro.data.entities.PROStorageObject;
import com.ixvovex.pro.data.entities.PROStorageObjectVersion;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.service.session.SessionService;
import com.ixvovex.pro.storage.StorageService;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ProjectServiceImpl implements ProjectService {

	@Inject
	private IPROPublishingIxvovexDao ixvovexDao;

	@Inject
	private IPROPublishingProjectDao projectDao;

	@Inject
	private IPROStorageObjectVersionDao objectVersionDao;

	@Inject
	private IPROStorageObjectDao objectDao;

	@Inject
	private IPROSessionRequestDao sessionDao;

	@Inject
	private IPROSessionRequestInfoDao sessionInfoDao;

	/**
	 * Used only by removeSessionAndProject to clean up a publishing session.
	 */
	@Inject
	private SessionService sessionService;

	/**
	 * Deletes stored object versions by id, authorised by the caller's ticket.
	 */
	@Inject
	private StorageService storageService;

	@InjectLogger
	private Logger logger;

	@Override
	public void updateIxvovexVersion(PROPublishingIxvovex ixvovexVersion) {
		ixvovexDao.update(ixvovexVersion);
	}

	@Override
	public void deleteIxvovexVersion(PROTicket ticket, PROPublishingIxvovex ixvovexVersion) throws DaoException, UserException, TimeOutException {
		// The row is deleted before storage is touched. This method declares no transaction, so if
		// storage then throws UserException, whether the row deletion is undone depends on the
		// caller's transaction.
		ixvovexDao.delete(ixvovexVersion.getId());
		// Either version may be null; the helper skips nulls, so a version without a client object
		// still deletes cleanly.
		delete(ticket, ixvovexVersion.getObjectVersion());
		delete(ticket, ixvovexVersion.getClientObjectVersion());
	}

	/**
	 * Sends a one-element id array to storage and skips a null version entirely.
	 */
	private void delete(PROTicket ticket, PROStorageObjectVersion objectVersion) throws UserException {
		if (objectVersion != null) {
			storageService.DeleteObjectVersion(ticket, new String[] {objectVersion.getId()});
		}
	}

	@Override
	public boolean ixvovexExists(String name) {
		// A null name yields false without a DAO call; an empty string still reaches the DAO.
		return name != null && ixvovexDao.exists(name);
	}

	@Override
	public PROPublishingIxvovex getIxvovexByName(String name) throws DaoException {
		// Null and empty names both fall through to a DaoException that names "ixvovex" and the
		// given value.
		if (name != null && !name.isEmpty()) {
			return ixvovexDao.getByName(name);
		}
		throw new DaoException(MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode(), MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST, "ixvovex", name);
	}

	@Override
	public PROPublishingIxvovex getIxvovexByServiceName(String serviceName) throws DaoException {
		// Same guard as getIxvovexByName, applied to the service name.
		if (serviceName != null && !serviceName.isEmpty()) {
			return ixvovexDao.getByServiceName(serviceName);
		}
		throw new DaoException(MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode(), MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST, "ixvovex", serviceName);
	}


	@Override
	public List<PROPublishingIxvovex> getAllAimmses() {
		return ixvovexDao.getAll();
	}

	@Override
	@Transactional(rollbackFor = {DaoException.class, UserException.class})
	public void deleteProject(PROTicket ticket, PROPublishingProject project) throws UserException, TimeOutException {
		if (project == null || project.getId() == 0) {
			return;
		}

		// The id is read before the row is deleted. A persisted project (nonzero id) must carry an
		// object version here.
		String objectVersionId = project.getObjectVersion().getId();

		// rollbackFor covers UserException, so a storage failure undoes the row deletion when
		// called through the proxy. When called from removeSessionAndProject it runs inside that
		// method's new transaction instead.
		projectDao.delete(project.getId());
		storageService.DeleteObjectVersion(ticket, new String[]{objectVersionId});
	}

	@Override
	public boolean projectExists(PROProject pproject) {
		// Both name and version must be non-null; otherwise the result is false without querying.
		return pproject.name != null && pproject.version != null && projectDao.exists(pproject.name, pproject.version);
	}

	@Override
	public PROPublishingProject getProject(PROProject project) throws DaoException {
		// Delegates so that null name or version raises the same DaoException as the two-string
		// overload.
		return getProject(project.name, project.version);
	}

	@Override
	public PROPublishingProject getProject(String name, String version) throws DaoException {
		if (name != null && version != null) {
			return projectDao.getProject(name,version);
		}
		// The key in the message joins both parts, e.g. name "demo" with a null version gives
		// "demo/null".
		throw new DaoException(MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode(), MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST,"project", name+"/"+version);
	}

	@Override
	public PROPublishingProject getProjectWithTags(PROProject project) throws DaoException {
		if (project.name != null && project.version != null) {
			return projectDao.getProjectWithTags(project.name, project.version);
		}
		// A null project here throws NullPointerException before the name check, unlike the null
		// checks on its fields.
		throw new DaoException(MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode(), MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST,"project", project.name+"/"+project.version);
	}

	@Override
	public List<PROPublishingProject> getAllProjects(PROPublishingIxvovex ixvovexVersion) {
		// A null ixvovex version gives an immutable empty list rather than querying all projects.
		if (ixvovexVersion == null) {
			return Collections.emptyList();
		}
		return projectDao.getAll(ixvovexVersion);
	}

	@Override
	@Transactional(readOnly = true)
	public List<PROPublishingProject> getAllProjects() {
		return projectDao.getAll();
	}

	@Override
	@Transactional(rollbackFor = DaoException.class, propagation = Propagation.REQUIRES_NEW)
	public void createProjectAndSession(PROPublishingProject pproject, PROSessionRequest session, PROSessionRequestInfo sessionInfo, String projectStoredID) throws DaoException {
		logger.trace("entered");
		// Resolves the stored id to its object version entity so the project row links to it.
		pproject.setObjectVersion(objectVersionDao.find(projectStoredID));

		// Project, session and session info are created in that order within one new transaction;
		// a DaoException from any of them rolls back all three.
		projectDao.create(pproject);
		sessionDao.create(session);
		sessionInfoDao.create(sessionInfo);
		// Linked once both rows exist, so the caller's session carries its info (cleanup reads it).
		session.setSessionRequestInfo(sessionInfo);
		logger.trace("exiting");
	}

	@Override
	@Transactional(rollbackFor = DaoException.class, propagation = Propagation.REQUIRES_NEW)
	public void createIxvovexVersion(PROPublishingIxvovex ixvovexVersion, String clientObjectId, String sessionStoredId) throws DaoException {
		// A duplicate name aborts with the exists message before any lookup or insert, and the new
		// transaction rolls back.
		if (ixvovexExists(ixvovexVersion.getName()))
			throw new DaoException(MessageSupport.Message.PROMSG_PROP_AIMEXISTS.getCode(), MessageSupport.Message.PROMSG_PROP_AIMEXISTS);

		// Both the client object version and the session's stored version are attached before the
		// single create.
		ixvovexVersion.setClientObjectVersion(objectVersionDao.find(clientObjectId));
		ixvovexVersion.setObjectVersion(objectVersionDao.find(sessionStoredId));
		ixvovexDao.create(ixvovexVersion);
	}

	@Override
	@Transactional(rollbackFor = {DaoException.class, UserException.class}, propagation = Propagation.REQUIRES_NEW)
	public void removeSessionAndProject(PROTicket ticket, PROSessionRequest session, PROPublishingProject project, boolean removeProject) throws DaoException, TimeOutException, UserException {
		// Only a session with a non-null, non-empty id is cleaned up, passed as a one-element
		// list.
		if (session != null && session.getId() != null && !session.getId().isEmpty()) {
			List<PROSessionRequest> sessionList = Collections.singletonList(session);
			try {
				sessionService.cleanupSessions(sessionList);
			} catch (TimeOutException | UserException ex) {
				logger.error("Exception when cleaning up session generated during publishing.", ex);
			}
		}
		if (removeProject) {
			deleteProject(ticket, project);
		}
	}

	@Override
	@Transactional(rollbackFor = DaoException.class, propagation = Propagation.REQUIRES_NEW)
	public void updateProject(PROPublishingProject pproject) {
		// Commits in its own transaction, separate from whatever the caller is doing.
		projectDao.update(pproject);
	}

	@Override
	public List<PROPublishingIxvovex> getAllAimmsesWithEmptyObjectVersions() {
		return ixvovexDao.getAllWithEmptyObjectVersions();
	}

	@Override
	public boolean exists(String publishedName) {
		return projectDao.exists(publishedName);
	}

	@Override
	@Transactional(rollbackFor = DaoException.class, propagation = Propagation.REQUIRES_NEW)
	public Optional<IxvovexSessionState> getSessionState(String sessionId) throws DaoException {
		// Empty when no session record matches the id; otherwise only its state is returned.
		return sessionDao.findBySessionId(sessionId)
			.map(PROSessionRequest::getSessionState);
	}

	@Override
	@Transactional(rollbackFor = DaoException.class, propagation = Propagation.REQUIRES_NEW)
	public void updateProjectAndStorageObjectAuth(PROPublishingProject pproject, String objectVersionId, String authorization) throws DaoException {
		// The project update and the authorization change share one new transaction, so a
		// DaoException undoes both.
		projectDao.update(pproject);

		PROStorageObjectVersion version = objectVersionDao.find(objectVersionId);

		// The authorization is set on the storage object that owns the version, not on the version
		// itself.
		PROStorageObject object = version.getObject();
		object.setAuthorization(authorization);
		objectDao.update(object);
	}
}
