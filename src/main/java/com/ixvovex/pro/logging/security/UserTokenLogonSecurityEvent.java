/*
 * Logs a successful user token logon with the masked token and the given user and environment.
 */
package com.ixvovex.pro.logging.security;

public class UserTokenLogonSecurityEvent extends SecurityEvent
{
    public UserTokenLogonSecurityEvent(String token, String username, String environment)
    {
        super(new UserTokenLogonSecurityEventDetails(token), SecurityEventType.USER_TOKEN_LOGON, username, environment);
    }
}
