/*
 * Builds the PROJECT_ADDED security event from a project entity and the publish action behavior,
 * copying the project's fields into public final fields of the details object.
 */
package com.ixvovex.pro.logging.security;

import com.ixvovex.pro.data.entities.PROPublishingProject;

public class ProjectAddedSecurityEvent extends SecurityEvent{
	
	public ProjectAddedSecurityEvent(
			PROPublishingProject project,
			String publishActionBehavior
	) {
		super(new ProjectAddedSecurityEventDetails(project, publishActionBehavior), SecurityEventType.PROJECT_ADDED);
	}
	
	public static class ProjectAddedSecurityEventDetails {
		public final int id;
		public final String name;
		public final String version;
		public final String attributes;
		public final String authorization;
		public final String description;
		public final String category;
		public final String publishActionBehavior;
		
		public ProjectAddedSecurityEventDetails(PROPublishingProject project, String publishActionBehavior) {
			this.id = project.getId();
			this.name = project.getName();
			this.version = project.getVersion();
			this.description = project.getDescription();
			// A project with no category is recorded as Other rather than null.
			this.category = project.getCategory() == null ? "Other" : project.getCategory().getValue();
			this.authorization = project.getAuthorization();
			this.attributes = project.getAttributes();
			this.publishActionBehavior = publishActionBehavior;
		}
	}

}
