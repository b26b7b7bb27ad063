/*
 * Builds the PROJECT_INVALIDATED security event, which pairs the details of the project that was
 * invalidated with those of the project that was added, each supplied by the caller in
 * ProjectSecurityEventDetails form.
 */
package com.ixvovex.pro.logging.security;

public class ProjectInvalidatedSecurityEvent extends SecurityEvent{

	public ProjectInvalidatedSecurityEvent(ProjectSecurityEventDetails invalidatedProject, ProjectSecurityEventDetails addedProject) {
		super(new ProjectInvalidatedSecurityEventDetails(invalidatedProject, addedProject), SecurityEventType.PROJECT_INVALIDATED);
	}
	
	public static class ProjectInvalidatedSecurityEventDetails {
		public ProjectInvalidatedSecurityEventDetails(ProjectSecurityEventDetails invalidatedProject, ProjectSecurityEventDetails addedProject) {
			this.invalidatedProject = invalidatedProject;
			this.addedProject = addedProject;
		}
		
		public final ProjectSecurityEventDetails invalidatedProject;
		public final ProjectSecurityEventDetails addedProject;
	}
}
