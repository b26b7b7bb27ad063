/*
 * Builds the ASSOCIATE_ENVIRONMENT_WITH_AD security event, holding the environment name and the
 * linked domain in a nested details object that is handed to SecurityEvent along with that type.
 */
package com.ixvovex.pro.logging.security;

public class AssociateEnvironmentWithAdSecurityEvent extends SecurityEvent {
    public AssociateEnvironmentWithAdSecurityEvent(String environment, String linkedDomain) {
        super(new AssociateEnvironmentWithAdSecurityEventDetails(environment, linkedDomain), SecurityEventType.ASSOCIATE_ENVIRONMENT_WITH_AD);
    }

    static class AssociateEnvironmentWithAdSecurityEventDetails {

        public AssociateEnvironmentWithAdSecurityEventDetails(String environment, String linkedDomain) {
            this.environment = environment;
            this.linkedDomain = linkedDomain;
        }

        final String environment;
        final String linkedDomain;
    }
}
