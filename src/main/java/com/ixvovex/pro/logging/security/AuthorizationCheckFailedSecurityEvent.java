/*
 * Builds the AUTHORIZATION_CHECK_FAILED security event, holding the error message and its details
 * text in a nested details object that is handed to SecurityEvent along with that type.
 */
package com.ixvovex.pro.logging.security;

public class AuthorizationCheckFailedSecurityEvent extends SecurityEvent {
    public AuthorizationCheckFailedSecurityEvent(String errorMessage, String errorMessageDetails) {
        super(new AuthorizationCheckFailedSecurityEventDetails(errorMessage, errorMessageDetails), SecurityEventType.AUTHORIZATION_CHECK_FAILED);
    }

    static class AuthorizationCheckFailedSecurityEventDetails {

        public AuthorizationCheckFailedSecurityEventDetails(String errorMessage, String errorMessageDetails) {
            this.errorMessage = errorMessage;
            this.errorMessageDetails = errorMessageDetails;
        }

        final String errorMessage;
        final String errorMessageDetails;
    }

}
