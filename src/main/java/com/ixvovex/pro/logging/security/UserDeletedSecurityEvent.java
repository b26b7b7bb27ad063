/*
 * Records a user deletion as a USER_DELETED event. The details hold the deleted user's name and
 * environment, and the deleting user comes from the execution context.
 */
package com.ixvovex.pro.logging.security;

public class UserDeletedSecurityEvent extends SecurityEvent
{
    public UserDeletedSecurityEvent(String affectedUsername, String environment)
    {
        super(new UserDeletedSecurityEventDetails(affectedUsername, environment), SecurityEventType.USER_DELETED);
    }

    static class UserDeletedSecurityEventDetails
    {
        final String affectedUsername;
        final String environment;

        public UserDeletedSecurityEventDetails(String affectedUsername, String environment)
        {
            this.affectedUsername = affectedUsername;
            this.environment = environment;
        }
    }
}
