/*
 * Builds the PROJECT_DELETED security event from project details that the caller supplies.
 */
package com.ixvovex.pro.logging.security;

public class ProjectDeletedSecurityEvent extends SecurityEvent{
	public ProjectDeletedSecurityEvent(ProjectSecurityEventDetails projectDetails) {
		super(projectDetails, SecurityEventType.PROJECT_DELETED);
	}
}
