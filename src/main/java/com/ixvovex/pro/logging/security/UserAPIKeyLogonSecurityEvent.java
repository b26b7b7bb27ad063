/*
 * Logs a successful API key logon with the masked key and the user and environment passed in.
 */
package com.ixvovex.pro.logging.security;

public class UserAPIKeyLogonSecurityEvent extends SecurityEvent
{
    public UserAPIKeyLogonSecurityEvent(String apiKey, String username, String environment)
    {
        super(new UserAPIKeyLogonSecurityEventDetails(apiKey), SecurityEventType.USER_API_KEY_LOGON, username, environment);
    }
}
