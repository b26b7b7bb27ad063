/*
 * Records a user being added to or removed from a group. The details name the user and the group,
 * each with its own environment, and the acting user comes from the execution context.
 */
package com.ixvovex.pro.logging.security;

public class UserGroupSecurityEvent extends SecurityEvent
{

    /**
     * The constructor is private, so these two factories are the only way to build the event, and
     * its type is always one of the two group association types.
     */
    public static UserGroupSecurityEvent DisassociateUserGroupSecurityEvent(String affectedUsername, String environment, String groupName, String groupEnvironment)
    {
        return new UserGroupSecurityEvent(affectedUsername, environment, groupName, groupEnvironment, SecurityEventType.USER_DISASSOCIATE_USER_GROUP);
    }

    public static UserGroupSecurityEvent AssociateUserGroupSecurityEvent(String affectedUsername, String environment, String groupName, String groupEnvironment)
    {
        return new UserGroupSecurityEvent(affectedUsername, environment, groupName, groupEnvironment, SecurityEventType.USER_ASSOCIATE_USER_GROUP);
    }

    private UserGroupSecurityEvent(String affectedUsername, String environment, String groupName, String groupEnvironment, SecurityEventType type)
    {
        super(new UserGroupSecurityEventDetails(affectedUsername, environment, groupName, groupEnvironment), type);
    }

    static class UserGroupSecurityEventDetails
    {
        final String affectedUsername;
        final String environment;
        final String groupName;
        /**
         * Kept apart from environment because the code lets the group's environment differ from
         * the user's.
         */
        final String groupEnvironment;

        public UserGroupSecurityEventDetails(String affectedUsername, String environment, String groupName, String groupEnvironment)
        {
            this.affectedUsername = affectedUsername;
            this.environment = environment;
            this.groupName = groupName;
            this.groupEnvironment = groupEnvironment;
        }
    }
}
