/*
 * Builds security events recording that an environment was disassociated from AD or from SAML;
 * both factories store only the environment name and differ in the event type.
 */
package com.ixvovex.pro.logging.security;

public class DisassociateEnvironmentSecurityEvent extends SecurityEvent {

    public static DisassociateEnvironmentSecurityEvent disassociateAd(String environment) {
        return new DisassociateEnvironmentSecurityEvent(environment, SecurityEventType.DISASSOCIATE_ENVIRONMENT_WITH_AD);
    }

    public static DisassociateEnvironmentSecurityEvent disassociateSaml(String environment) {
        return new DisassociateEnvironmentSecurityEvent(environment, SecurityEventType.DISASSOCIATE_ENVIRONMENT_WITH_SAML);
    }

    /**
     * Private, so the event type can only be one of the two the factories choose.
     */
    private DisassociateEnvironmentSecurityEvent(String environment, SecurityEventType securityEventType) {
        super(new DisassociateEnvironmentSecurityEventDetails(environment), securityEventType);
    }

    static class DisassociateEnvironmentSecurityEventDetails {
        public DisassociateEnvironmentSecurityEventDetails(String environment) {
            this.environment = environment;
        }

        final String environment;
    }

}
