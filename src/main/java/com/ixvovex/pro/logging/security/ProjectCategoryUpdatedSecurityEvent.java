/*
 * Builds the PROJECT_CATEGORY_UPDATED security event, holding the category id with its value
 * before and after the change in a nested details object.
 */
package com.ixvovex.pro.logging.security;

public class ProjectCategoryUpdatedSecurityEvent extends SecurityEvent{

	public ProjectCategoryUpdatedSecurityEvent(String id, String oldValue, String newValue) {
		super(new ProjectCategoryUpdatedSecurityEventDetails(id, oldValue, newValue), SecurityEventType.PROJECT_CATEGORY_UPDATED);
	}

	static class ProjectCategoryUpdatedSecurityEventDetails {
		public ProjectCategoryUpdatedSecurityEventDetails(String id, String oldValue, String newValue) {
			this.id = id;
			this.oldValue = oldValue;
			this.newValue = newValue;
		}

		final String id;
		final String oldValue;
		final String newValue;
	}
}
