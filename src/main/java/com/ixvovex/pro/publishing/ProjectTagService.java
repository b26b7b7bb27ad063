/*
 * Looks up and moves the tags attached to published project versions. findByNameAndTag converts
 * each matching stored project into a PROProject after a per-project checkPermission call with
 * level 4. setTags first strips each given tag from every version the DAO finds with that name and
 * tag, then adds all the tags to the requested version. Both loops pass each project through
 * checkPermission with level 8 and save it with update.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.authentication.PermissionService;
import com.ixvovex.pro.data.dao.IPROPublishingProjectDao;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Set of services around the tag property of the project
 *
 */
@Component
public class ProjectTagService extends LifecycleBeanWithMessageSupport {

    @Inject
    private IPROPublishingProjectDao projectDao;

    @Inject
    private PermissionService permissionService;

    /**
     * Find all projects by name and tag
     */
    @Transactional(readOnly = true)
    public List<PROProject> findByNameAndTag(final PROTicket ticket, final String name, final String tag) throws UserException {
        // The result stays empty if the DAO finds no project.
        List<PROProject> result = new LinkedList<>();

        List<PROPublishingProject> projects = this.projectDao.findByNameAndTag(name, tag);

        for (PROPublishingProject project : projects) {
            this.permissionService.checkPermission(4, project, ticket);
            result.add(PublishingHelper.createPROProject(project));
        }

        return result;
    }

    /**
     * Moves the given tags from other versions of the project to the given project version.
     */
    @Transactional(rollbackFor = UserException.class)
    public PROProject setTags(final PROTicket ticket, final PROProject project, final String[] tags) throws UserException {
        try {
            // The tags are removed before they are added, so a target version that already carries
            // a tag loses it here and gets it back below.
            for (String tag : tags) {
                List<PROPublishingProject> projects = this.projectDao.findByNameAndTag(project.name, tag);
                for (PROPublishingProject p : projects) {
                    this.permissionService.checkPermission(8, p, ticket);
                    p.getTags().remove(tag);
                    this.projectDao.update(p);
                }
            }
            PROPublishingProject pproject = this.projectDao.getProject(project.name, project.version);
            this.permissionService.checkPermission(8, pproject, ticket);
            // The whole array is added at once after all removals, so the target is the last
            // version changed.
            pproject.getTags().addAll(Arrays.asList(tags));
            this.projectDao.update(pproject);

            return PublishingHelper.createPROProject(pproject);
        } catch (DaoException e) {
            // A DaoException from any lookup or update is converted and rethrown.
            throw createServiceException(e);
        }
    }

    /**
     * Uses the same lifecycle phase number, 3, as CloudPublishingService.
     */
    @Override
    public int getPhase() {
        return 3;
    }
}
