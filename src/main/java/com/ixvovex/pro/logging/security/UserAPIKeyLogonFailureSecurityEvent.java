/*
 * Logs a failed API key logon with the masked key, recording "<unknown>" for both user and
 * environment.
 */
package com.ixvovex.pro.logging.security;

public class UserAPIKeyLogonFailureSecurityEvent extends SecurityEvent
{
    public UserAPIKeyLogonFailureSecurityEvent(String apiKey)
    {
        super(new UserAPIKeyLogonSecurityEventDetails(apiKey), SecurityEventType.USER_API_KEY_LOGON_FAILURE, "<unknown>", "<unknown>");
    }
}
