/*
 * Builds the ENVIRONMENT_UPDATED security event, holding the environment name and whether it is
 * the default in a nested details object.
 */
package com.ixvovex.pro.logging.security;

public class EnvironmentUpdatedSecurityEvent extends SecurityEvent {
    public EnvironmentUpdatedSecurityEvent(String environmentName, boolean isDefault) {
        super(new EnvironmentUpdatedSecurityEventDetails(environmentName, isDefault), SecurityEventType.ENVIRONMENT_UPDATED);
    }

    static class EnvironmentUpdatedSecurityEventDetails {

        public EnvironmentUpdatedSecurityEventDetails(String environmentName, boolean isDefault) {
            this.environmentName = environmentName;
            this.isDefault = isDefault;
        }

        final String environmentName;
        final boolean isDefault;
    }
}
