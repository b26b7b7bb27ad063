/*
 * Logs a failed REST token logon with the masked token, attributed to the fixed user "admin" in
 * environment "ROOT".
 */
package com.ixvovex.pro.logging.security;

public class RESTTokenLogonFailureSecurityEvent extends SecurityEvent
{
    public RESTTokenLogonFailureSecurityEvent(String token)
    {
        super(new RESTTokenLogonSecurityEventDetails(token), SecurityEventType.REST_TOKEN_LOGON_FAILURE, "admin", "ROOT");
    }
}
