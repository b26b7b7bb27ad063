/*
 * Holds a REST token that maskSecret has reduced to asterisks plus at most its last four
 * characters.
 */
package com.ixvovex.pro.logging.security;

public class RESTTokenLogonSecurityEventDetails
{
    public final String token;

    public RESTTokenLogonSecurityEventDetails(String token)
    {
        this.token = SecurityEvent.maskSecret(token);
    }
}
