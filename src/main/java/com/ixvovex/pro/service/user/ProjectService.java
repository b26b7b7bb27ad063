/*
 * Declares the publishing operations over ixvovex versions, published projects and the sessions
 * created while publishing. These cover lookups by name, service name or name plus version,
 * existence checks, creation that attaches stored object versions, and deletions that also remove
 * stored object versions on behalf of a ticket. Callers get DaoException for missing keys or
 * failed persistence. Callers get UserException or TimeOutException when storage or session work
 * fails.
 */
package com.ixvovex.pro.service.user;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.data.entities.IxvovexSessionState;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.entities.PROSessionRequestInfo;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public interface ProjectService {

	void updateIxvovexVersion(PROPublishingIxvovex ixvovexVersion);

	/**
	 * The ticket authorises deleting the version's stored object versions after its own record is
	 * removed.
	 */
	void deleteIxvovexVersion(PROTicket ticket, PROPublishingIxvovex ixvovexVersion) throws DaoException, UserException, TimeOutException;

	boolean ixvovexExists(String ixvovex);

	PROPublishingIxvovex getIxvovexByName(String ixvovex) throws DaoException;

	PROPublishingIxvovex getIxvovexByServiceName(String serviceName) throws DaoException;

	List<PROPublishingIxvovex> getAllAimmses();

    /**
     * Does nothing for a null project or one whose id is 0, that is, one that was never persisted.
     */
    void deleteProject(PROTicket ticket, PROPublishingProject project) throws UserException, TimeOutException;

    boolean projectExists(PROProject pproject);

    PROPublishingProject getProject(PROProject project) throws DaoException;

    PROPublishingProject getProject(String name, String version) throws DaoException;

    PROPublishingProject getProjectWithTags(PROProject project) throws DaoException;

    List<PROPublishingProject> getAllProjects(PROPublishingIxvovex ixvovex);

	List<PROPublishingProject> getAllProjects();

    /**
     * projectStoredID must name an existing storage object version; it is looked up and set on the
     * project before anything is created.
     */
    void createProjectAndSession(PROPublishingProject pproject, PROSessionRequest session, PROSessionRequestInfo sessionInfo, String projectStoredID) throws DaoException;

    void createIxvovexVersion(PROPublishingIxvovex ixvovexVersion, String clientObjectId, String sessionStoredId) throws DaoException;

    /**
     * Session cleanup failures are logged rather than thrown, so the project is still deleted when
     * removeProject is true.
     */
    void removeSessionAndProject(PROTicket ticket, PROSessionRequest session, PROPublishingProject project, boolean removeProject) throws DaoException, TimeOutException, UserException;

    void updateProject(PROPublishingProject pproject);

    void updateProjectAndStorageObjectAuth(PROPublishingProject pproject, String objectVersionId, String authorization) throws DaoException;

    List<PROPublishingIxvovex> getAllAimmsesWithEmptyObjectVersions();

	/**
	 * Checks a single published name, unlike projectExists, which needs both name and version.
	 */
	boolean exists(String publishedName);

	/**
	 * Runs in its own new transaction, rolled back on DaoException, independent of any transaction
	 * the caller holds.
	 */
	@Transactional(rollbackFor = DaoException.class, propagation = Propagation.REQUIRES_NEW)
	Optional<IxvovexSessionState> getSessionState(String id) throws DaoException;
}
