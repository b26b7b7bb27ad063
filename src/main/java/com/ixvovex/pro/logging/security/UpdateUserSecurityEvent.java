/*
 * Declares an empty class that does not extend SecurityEvent.
 */
package com.ixvovex.pro.logging.security;

public class UpdateUserSecurityEvent
{
}
