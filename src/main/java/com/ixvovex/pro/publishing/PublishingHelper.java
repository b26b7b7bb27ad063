/*
 * Holds static converters from persisted publishing entities to transfer objects.
 * createProjectEntry builds its result from createPROProject, createPROIxvovexEntry and
 * createCategory. It also decodes the stored attribute and authorization strings with
 * KeyValuePairList and EntityAuthorizationList. Nullable version fields become empty strings
 * through the two orEmpty overloads, so callers see "" in place of null there.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.pro.armi.project.Category;
import com.ixvovex.pro.armi.publishing.PROIxvovexEntry;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.publishing.PROProjectEntry;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;
import com.ixvovex.pro.common.KeyValuePairList;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.PROStorageObjectVersion;
import com.ixvovex.pro.data.entities.ProjectCategory;

/**
 * Shared helpers that convert publishing entities into their transfer objects.
 *
 */
public final class PublishingHelper {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private PublishingHelper() {
    }

    public static PROProject createPROProject(PROPublishingProject pproject) {
        PROProject project = new PROProject();
        project = new PROProject();
        project.name = pproject.getName();
        project.version = pproject.getVersion();
        // The object version id serves as serviceName here and as storedID in createProjectEntry,
        // so the project must have an object version.
        project.serviceName = pproject.getObjectVersion().getId();
        return project;
    }

    public static PROProjectEntry createProjectEntry(PROPublishingProject pproject) {
        PROProjectEntry entry = new PROProjectEntry();
        entry.project = PublishingHelper.createPROProject(pproject);
        entry.description = pproject.getDescription();
        entry.ixvovex = createPROIxvovexEntry(pproject.getIxvovexVersion());
        entry.storedID = pproject.getObjectVersion().getId();
        entry.attributes = KeyValuePairList.decode(pproject.getAttributes());
        // Every entry built here is marked existing with 1, since it always comes from a stored
        // project.
        entry.existing = 1;
        entry.authorization = EntityAuthorizationList.createPROEntityAuthorizationList(pproject.getAuthorization());
        entry.category = createCategory(pproject.getCategory());

        return entry;
    }
    
    /**
     * A null category yields a Category with default field values, so the entry never carries a
     * null category.
     */
    private static Category createCategory(ProjectCategory projectCategory) {
      Category category = new Category();
      if (projectCategory != null) {
        category.id = projectCategory.getId();
        category.value = projectCategory.getValue();
      }
      return category;     
    }

    /**
     * Name, architecture and publish date are copied as they are. Service name, description and
     * both storage versions pass through orEmpty, for example a missing client object version
     * becomes "".
     */
    public static PROIxvovexEntry createPROIxvovexEntry(PROPublishingIxvovex ixvovex) {
        PROIxvovexEntry entry = new PROIxvovexEntry();
        entry.ixvovex.name = ixvovex.getName();
        entry.ixvovex.serviceName = orEmpty(ixvovex.getServiceName());
        entry.architecture = ixvovex.getArchitecture();
        entry.description = orEmpty(ixvovex.getDescription());
        entry.clientStoredID = orEmpty(ixvovex.getClientObjectVersion());
        entry.authorization = EntityAuthorizationList.createPROEntityAuthorizationList(ixvovex.getAuthorization());
        entry.storedID = orEmpty(ixvovex.getObjectVersion());
        entry.datePublish = ixvovex.getDatePublish();

        return entry;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Maps a storage object version to its id, or to "" when there is none.
     */
    private static String orEmpty(PROStorageObjectVersion value) {
        return value == null ? "" : value.getId();
    }
}
