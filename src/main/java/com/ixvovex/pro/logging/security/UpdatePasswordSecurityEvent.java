/*
 * Records a password update as an UPDATE_PASSWORD event. The details name the user whose password
 * changed and that user's environment, while the acting user comes from the execution context.
 */
package com.ixvovex.pro.logging.security;

public class UpdatePasswordSecurityEvent extends SecurityEvent
{

    public UpdatePasswordSecurityEvent(String affectedUsername, String environment)
    {
        super(new UpdatePasswordSecurityEventDetails(affectedUsername, environment), SecurityEventType.UPDATE_PASSWORD);
    }

    static class UpdatePasswordSecurityEventDetails
    {
        final String affectedUsername;
        final String environment;

        public UpdatePasswordSecurityEventDetails(String affectedUsername, String environment)
        {
            this.affectedUsername = affectedUsername;
            this.environment = environment;
        }
    }
}
