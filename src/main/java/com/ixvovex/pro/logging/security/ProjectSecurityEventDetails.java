package com.ixvovex.pro.logging.security;

import com.ixvovex.pro.data.entities.PROPublishingProject;

/**
 * Different {@link SecurityEvent} types contain project information.
 * To unify it, we've created a shared class to be reused from different events.
 */
public class ProjectSecurityEventDetails {

    /**
     * The id, name and version are copied when this object is built, so later changes to the
     * project do not alter an event already created.
     */
    public final int id;
    public final String name;
    public final String version;

    public ProjectSecurityEventDetails(PROPublishingProject project) {
        this.id = project.getId();
        this.name = project.getName();
        this.version = project.getVersion();
    }
}
