/*
 * Holds an API key reduced by maskSecret; a null key stays null, and Gson then leaves it out.
 */
package com.ixvovex.pro.logging.security;

public class UserAPIKeyLogonSecurityEventDetails
{
    public final String apiKey;

    public UserAPIKeyLogonSecurityEventDetails(String apiKey)
    {
        this.apiKey = SecurityEvent.maskSecret(apiKey);
    }
}
