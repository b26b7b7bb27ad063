/*
 * Logs a logout carrying the device id, with the user and environment taken from the execution
 * context.
 */
package com.ixvovex.pro.logging.security;

public class UserLogoutSecurityEvent extends SecurityEvent
{
    public UserLogoutSecurityEvent(String deviceId)
    {
        super(new UserLogoutSecurityEventDetails(deviceId), SecurityEventType.USER_LOGOUT);
    }

    static class UserLogoutSecurityEventDetails
    {
        final String deviceId;

        private UserLogoutSecurityEventDetails(String deviceId)
        {
            this.deviceId = deviceId;
        }
    }
}
