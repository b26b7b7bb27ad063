/*
 * Logs a failed user token logon with the masked token and "<unknown>" as user and environment.
 */
package com.ixvovex.pro.logging.security;

public class UserTokenLogonFailureSecurityEvent extends SecurityEvent
{
    public UserTokenLogonFailureSecurityEvent(String token)
    {
        super(new UserTokenLogonSecurityEventDetails(token), SecurityEventType.USER_TOKEN_LOGON_FAILURE, "<unknown>", "<unknown>");
    }
}
