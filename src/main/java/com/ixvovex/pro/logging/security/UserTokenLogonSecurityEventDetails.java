/*
 * Holds a user token that maskSecret has reduced to asterisks and at most its last four
 * characters.
 */
package com.ixvovex.pro.logging.security;

public class UserTokenLogonSecurityEventDetails
{
    public final String token;

    public UserTokenLogonSecurityEventDetails(String token)
    {
        this.token = SecurityEvent.maskSecret(token);
    }
}
