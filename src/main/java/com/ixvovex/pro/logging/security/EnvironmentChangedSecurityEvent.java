/*
 * Builds security events recording that an environment was created or deleted; both factories
 * store only the environment name and differ in the event type.
 */
package com.ixvovex.pro.logging.security;

public class EnvironmentChangedSecurityEvent extends SecurityEvent {

    public static EnvironmentChangedSecurityEvent environmentCreated(String environmentName) {
        return new EnvironmentChangedSecurityEvent(environmentName, SecurityEventType.ENVIRONMENT_CREATED);
    }

    public static EnvironmentChangedSecurityEvent environmentDeleted(String environmentName) {
        return new EnvironmentChangedSecurityEvent(environmentName, SecurityEventType.ENVIRONMENT_DELETED);
    }

    /**
     * Package-private, so other code in this package can pass any event type, not only these two.
     */
    EnvironmentChangedSecurityEvent(String environmentName, SecurityEventType securityEventType) {
        super(new EnvironmentChangedSecurityEventDetails(environmentName), securityEventType);
    }

    static class EnvironmentChangedSecurityEventDetails {
        public EnvironmentChangedSecurityEventDetails(String environmentName) {
            this.environmentName = environmentName;
        }

        final String environmentName;
    }

}
