/*
 * Records a project update as a PROJECT_UPDATED event. Its details carry the project's id, name
 * and version together with its description, category and icon URL, and the acting user and
 * environment come from the current execution context.
 */
package com.ixvovex.pro.logging.security;

import com.ixvovex.pro.data.entities.PROPublishingProject;

/**
 * A single security event carrying the description, category and icon of an updated project.
 */
public class ProjectUpdatedSecurityEvent extends SecurityEvent
{

    public ProjectUpdatedSecurityEvent(PROPublishingProject project)
    {
        super(new ProjectUpdatedSecurityEventDetails(project), SecurityEventType.PROJECT_UPDATED);
    }

    static class ProjectUpdatedSecurityEventDetails
    {
        public final ProjectSecurityEventDetails projectDetails;
        public final String description;
        public final String category;
        public final String icon;

        ProjectUpdatedSecurityEventDetails(PROPublishingProject project)
        {
            this.projectDetails = new ProjectSecurityEventDetails(project);
            this.description = project.getDescription();
            // A project without a category is logged with category "Other".
            this.category = project.getCategory() == null ? "Other" : project.getCategory().getValue();
            this.icon = project.getAttributeList().getAttribute("iconUrl");
        }
    }
}
