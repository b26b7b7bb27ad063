/*
 * Logs a successful REST token logon with the masked token, attributed to user "admin" in "ROOT".
 */
package com.ixvovex.pro.logging.security;

public class RESTTokenLogonSecurityEvent extends SecurityEvent
{
    public RESTTokenLogonSecurityEvent(String token)
    {
        super(new RESTTokenLogonSecurityEventDetails(token), SecurityEventType.REST_TOKEN_LOGON, "admin", "ROOT");
    }
}
