/*
 * Builds the PROJECT_CATEGORY_DELETED security event, holding the category id and value in a
 * nested details object.
 */
package com.ixvovex.pro.logging.security;

public class ProjectCategoryDeletedSecurityEvent extends SecurityEvent{

	public ProjectCategoryDeletedSecurityEvent(String id, String value) {
		super(new ProjectCategoryDeletedSecurityEventDetails(id, value), SecurityEventType.PROJECT_CATEGORY_DELETED);
	}

	static class ProjectCategoryDeletedSecurityEventDetails{
		ProjectCategoryDeletedSecurityEventDetails(String id, String value) {
			this.id = id;
			this.value = value;
		}
		
		final String id;
		final String value;
	}
}
