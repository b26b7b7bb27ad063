/*
 * Logs a successful user logon with no details; Gson leaves out the null details field.
 */
package com.ixvovex.pro.logging.security;

public class UserLogonSecurityEvent extends SecurityEvent
{
    public UserLogonSecurityEvent(String username, String environment)
    {
        super(null , SecurityEventType.USER_LOGON, username, environment);
    }
}
