/*
 * Builds the PROJECT_PERMISSIONS security event for a permission change on a project. Its details
 * hold the project's details plus two lists of elements, one for added and one for removed
 * permissions. Each element pairs an entity with an authorization of four flags. An entity is an
 * environment, a group or a user, each tagged with its EntityType so the kind is stored along with
 * its fields.
 */
package com.ixvovex.pro.logging.security;

import java.util.List;

class ProjectPermissionsSecurityEvent extends SecurityEvent {

	ProjectPermissionsSecurityEvent(
			ProjectSecurityEventDetails projectDetails, 
			List<ProjectPermissionsSecurityEventDetailsElement> addedPermissions, 
			List<ProjectPermissionsSecurityEventDetailsElement> removedPermissions
	) {
		super(new ProjectPermissionsSecurityEventDetails(projectDetails, addedPermissions, removedPermissions), SecurityEventType.PROJECT_PERMISSIONS);
	}
	
	static class ProjectPermissionsSecurityEventDetails {
		
		ProjectPermissionsSecurityEventDetails(
				ProjectSecurityEventDetails projectDetails, 
				List<ProjectPermissionsSecurityEventDetailsElement> addedPermissions,
				List<ProjectPermissionsSecurityEventDetailsElement> removedPermissions
		) {
			this.projectDetails = projectDetails;
			// The lists are kept as given, so later changes to them by the caller show in the
			// event.
			this.addedPermissions = addedPermissions;
			this.removedPermissions = removedPermissions;
		}
		
		final ProjectSecurityEventDetails projectDetails;
		final List<ProjectPermissionsSecurityEventDetailsElement> addedPermissions;
		final List<ProjectPermissionsSecurityEventDetailsElement> removedPermissions;
	}
	
	/**
	 * One constant for each Entity subclass; each subclass passes its own.
	 */
	enum EntityType {
		ENVIRONMENT,
		GROUP,
		USER
	}
	
	abstract static class Entity {
		/**
		 * Private, so only classes nested in this outer class can extend Entity, and each of the
		 * three fixes its type.
		 */
		private Entity(EntityType type) {
			this.type = type;
		}
		
		final EntityType type;
	}
	
	static class Environment extends Entity {
		public Environment(String environment) {
			super(EntityType.ENVIRONMENT);
			this.environment = environment;
		}
		
		final String environment;
	}
	
	/**
	 * Groups and users carry their environment name because names are only given within an
	 * environment here.
	 */
	static class Group extends Entity {
		public Group(String environment, String group) {
			super(EntityType.GROUP);
			this.environment = environment;
			this.group = group;
		}
		
		final String environment;
		final String group;
	}
	
	static class User extends Entity {
		public User(String environment, String username) {
			super(EntityType.USER);
			this.environment = environment;
			this.username = username;
		}
		
		final String environment;
		final String username;
	}
	
	/**
	 * Holds four flags exactly as the caller sets them, with no check that they agree.
	 */
	static class Authorization {
		Authorization(boolean deny, boolean read, boolean write, boolean execute) {
			this.deny = deny;
			this.read = read;
			this.write = write;
			this.execute = execute;
		}
		
		final boolean deny;
		final boolean read;
		final boolean write;
		final boolean execute;
	}
	
	static class ProjectPermissionsSecurityEventDetailsElement {
		ProjectPermissionsSecurityEventDetailsElement(Entity entity, Authorization authorization) {
			this.entity = entity;
			this.authorization = authorization;
		}
		
		final Entity entity;
		final Authorization authorization;
	}

}
