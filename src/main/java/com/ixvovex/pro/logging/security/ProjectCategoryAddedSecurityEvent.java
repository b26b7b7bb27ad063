/*
 * Builds the PROJECT_CATEGORY_ADDED security event, holding the category id and value in a nested
 * details object.
 */
package com.ixvovex.pro.logging.security;

public class ProjectCategoryAddedSecurityEvent extends SecurityEvent {
	public ProjectCategoryAddedSecurityEvent(String id, String value) {
		super(new ProjectCategoryAddedSecurityEventDetails(id, value), SecurityEventType.PROJECT_CATEGORY_ADDED);
	}

	static class ProjectCategoryAddedSecurityEventDetails {
		public ProjectCategoryAddedSecurityEventDetails(String id, String value) {
			this.id = id;
			this.value = value;
		}

		final String id;
		final String value;
	}
}
