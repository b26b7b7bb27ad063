/*
 * Logs that a user was blocked, with the given user and environment and the time the block ends.
 */
package com.ixvovex.pro.logging.security;

import java.util.Date;

public class UserBlockedSecurityEvent extends SecurityEvent
{

    public UserBlockedSecurityEvent(String username, String environment, Date blockExpirationDate)
    {
        super(new UserBlockedSecurityEventDetails(blockExpirationDate), SecurityEventType.USER_BLOCKED, username, environment);
    }

    static class UserBlockedSecurityEventDetails
    {
        /**
         * Serialized with the converter's yyyy-MM-dd HH:mm:ss,SSS date pattern.
         */
        final Date blockExpirationDate;

        UserBlockedSecurityEventDetails(Date blockExpirationDate)
        {
            this.blockExpirationDate = blockExpirationDate;
        }
    }
}
