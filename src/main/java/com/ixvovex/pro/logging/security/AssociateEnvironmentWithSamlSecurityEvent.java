/*
 * Builds the ASSOCIATE_ENVIRONMENT_WITH_SAML security event, holding the environment name and the
 * SAML metadata URL in a nested details object that is handed to SecurityEvent along with that
 * type.
 */
package com.ixvovex.pro.logging.security;

public class AssociateEnvironmentWithSamlSecurityEvent extends SecurityEvent {
    public AssociateEnvironmentWithSamlSecurityEvent(String environment, String samlMetadataUrl) {
        super(new AssociateEnvironmentWithSamlSecurityEventDetails(environment, samlMetadataUrl), SecurityEventType.ASSOCIATE_ENVIRONMENT_WITH_SAML);
    }

    static class AssociateEnvironmentWithSamlSecurityEventDetails {

        public AssociateEnvironmentWithSamlSecurityEventDetails(String environment, String samlMetadataUrl) {
            this.environment = environment;
            this.samlMetadataUrl = samlMetadataUrl;
        }

        final String environment;
        final String samlMetadataUrl;
    }
}
