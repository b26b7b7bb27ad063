/*
 * Builds per-user views of publishing projects and authentication environments by filtering
 * service and DAO results through AuthenticationHelper.hasAccess with the caller's ticket. Project
 * results are mapped through createProjectInfo, which combines the project entry, the ticket's
 * read/write/execute flags and the tags, and lists are then sorted by comparator(). Environment
 * results come from environmentDao and are filtered or scanned the same way. The four query
 * methods run in read-only transactions.
 */
package com.ixvovex.pro.project;

import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROEnvInfo;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.project.FullProjectInfo;
import com.ixvovex.pro.armi.project.RWX;
import com.ixvovex.pro.authentication.AuthenticationHelper;
import com.ixvovex.pro.authentication.AuthenticationService;
import com.ixvovex.pro.data.dao.IPROAuthenticationEnvironmentDao;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.publishing.PublishingHelper;
import com.ixvovex.pro.service.user.ProjectService;

import jakarta.inject.Inject;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service class providing project related operations for a specific user.
 */
@Component
public class UserProjectServiceImpl extends LifecycleBeanWithMessageSupport implements UserProjectService {

    @Inject
    protected ProjectService projectService;


    @Override
    @Transactional(readOnly = true)
    public List<FullProjectInfo> getAvailableProjects(PROTicket ticket) {
        // Only projects passing the level-4 check, the level createPermissionsEntry reports as
        // canRead, are kept. Each remaining project is mapped before sorting because comparator()
        // reads fields of FullProjectInfo, not of the entity.
        return projectService.getAllProjects().stream().filter(project -> AuthenticationHelper.hasAccess(4, project.getAuthorization(), ticket)).map(p -> createProjectInfo(p, ticket)).sorted(comparator()).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public boolean isAdminInSomeEnvironment(PROTicket ticket) {
        // Stops at the first environment where the ticket passes level 8, so an empty environment
        // list yields false.
        return environmentDao.getAll().stream().anyMatch(a -> AuthenticationHelper.hasAccess(8, a.getAuthorization(), ticket));
    }

    @Override
    @Transactional(readOnly = true)
    public List<PROEnvInfo> getEnvironmentListReadableByUser(PROTicket ticket) {
        // Uses the same level-4 filter as the project list, applied to environments and converted
        // with AuthenticationService.createPROEnvInfo.
        return environmentDao.getAll().stream().filter(a -> AuthenticationHelper.hasAccess(4, a.getAuthorization(), ticket)).map(AuthenticationService::createPROEnvInfo).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public FullProjectInfo getFullProjectInfo(PROTicket ticket, String appName, String appVersion) throws ServiceException {
        try {
            PROPublishingProject project = projectService.getProject(appName, appVersion);
            // A missing read permission and a DaoException both return an empty FullProjectInfo
            // instead of throwing, so callers get the same empty object in either case.
            if (!AuthenticationHelper.hasAccess(4, project.getAuthorization(), ticket)) {
                logger.error("User does not have read permissions for {} {}", appName, appVersion);
                return new FullProjectInfo();
            }
            return createProjectInfo(project, ticket);
        } catch (DaoException e) {
            logger.error("Error while getting project info for " + appName + " " + appVersion, e);
            return new FullProjectInfo();
        }
    }

    private FullProjectInfo createProjectInfo(PROPublishingProject project, PROTicket ticket) {
        FullProjectInfo projectInfo = new FullProjectInfo();
        projectInfo.project = PublishingHelper.createProjectEntry(project);
        projectInfo.permissions = createPermissionsEntry(project, ticket);
        projectInfo.tags = project.getTags().toArray(new String[project.getTags().size()]);
        return projectInfo;
    }

    /**
     * Checks the ticket three times against the same authorization: 4 gives canRead, 8 gives
     * canWrite and 16 gives canExecute, each flag set independently of the others.
     */
    private RWX createPermissionsEntry(PROPublishingProject project, PROTicket ticket) {
        RWX result = new RWX();
        result.canRead = AuthenticationHelper.hasAccess(4, project.getAuthorization(), ticket);
        result.canWrite = AuthenticationHelper.hasAccess(8, project.getAuthorization(), ticket);
        result.canExecute = AuthenticationHelper.hasAccess(16, project.getAuthorization(), ticket);
        return result;
    }

    @Override
    public int getPhase() {
        return 0;
    }

    /**
     * Orders by category, then name, then version, each compared ignoring case. For categories "",
     * "b" and "A" the order is "A", "b", "", because an empty category compares greater than any
     * non-empty one and two empty ones tie.
     */
    static Comparator<FullProjectInfo> comparator() {
        // create a compound comparator of category, name and version. Take care that
        // the empty category comes last.
        Comparator<FullProjectInfo> category = (FullProjectInfo o1, FullProjectInfo o2) -> {
            String cat1 = o1.project.category.value;
            String cat2 = o2.project.category.value;
            if (cat1.isEmpty())
                if (!cat2.isEmpty())
                    return 1;
                else
                    return 0;
            else if (cat2.isEmpty())
                return -1;
            else
                return cat1.compareToIgnoreCase(cat2);
        };
        Comparator<FullProjectInfo> name = (FullProjectInfo p1, FullProjectInfo p2) -> p1.project.project.name.compareToIgnoreCase(p2.project.project.name);
        // Versions compare as plain strings, so "1.10" sorts before "1.9".
        Comparator<FullProjectInfo> version = (FullProjectInfo p1, FullProjectInfo p2) -> p1.project.project.version.compareToIgnoreCase(p2.project.project.version);
        return category.thenComparing(name).thenComparing(version);
    }

    /**
     * Supplies the environment list for isAdminInSomeEnvironment and
     * getEnvironmentListReadableByUser.
     */
    @Inject
    private IPROAuthenticationEnvironmentDao environmentDao;

}
