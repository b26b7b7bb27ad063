/*
 * Logs a failed user logon with a reason, using the user and environment given as arguments rather
 * than the execution context.
 */
package com.ixvovex.pro.logging.security;

public class UserLogonFailureSecurityEvent extends SecurityEvent
{
    public UserLogonFailureSecurityEvent(String username, String environment, String reason)
    {
        super(new UserLogonSecurityEventFailureDetails(reason), SecurityEventType.USER_LOGON_FAILURE, username, environment);
    }

    static class UserLogonSecurityEventFailureDetails
    {
        final String reason;

        private UserLogonSecurityEventFailureDetails(String reason)
        {
            this.reason = reason;
        }
    }
}
