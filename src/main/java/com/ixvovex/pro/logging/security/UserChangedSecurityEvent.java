/*
 * Records the creation or modification of a user. The details describe the affected user, while
 * the event's own user and environment name whoever made the change.
 */
package com.ixvovex.pro.logging.security;

import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.common.context.ExecutionContextManager;

public class UserChangedSecurityEvent extends SecurityEvent
{

    /**
     * For creation, the changer falls back to the affected user and environment when the context
     * has no logged-in user. For example, creating "newuser" in "ROOT" with nobody logged in logs
     * "newuser" in "ROOT" as the changer.
     */
    public static UserChangedSecurityEvent userCreated(String affectedUsername, String environment, String fullName, String email)
    {
        return new UserChangedSecurityEvent(affectedUsername, environment, fullName, email, SecurityEventType.USER_CREATED,
                getChangerUsername(affectedUsername), getChangerEnvironment(environment));
    }

    public static UserChangedSecurityEvent userModified(String affectedUsername, String environment, String fullName, String email)
    {
        // Unlike userCreated, this reads the context user without a null check, so a logged-in
        // user must be present.
        return new UserChangedSecurityEvent(affectedUsername, environment, fullName, email, SecurityEventType.USER_MODIFIED,
                ExecutionContextManager.getContext().getUserInfo().username, ExecutionContextManager.getContext().getUserInfo().environment);
    }

    /**
     * Changed a user.
     */
    UserChangedSecurityEvent(String affectedUsername, String environment, String fullName, String email,
                             SecurityEventType securityEventType, String changerUsername, String changerEnvironment)
    {
        // The constructor is package-private, so outside this package events are made only through
        // the two factories.
        super(new UserChangedSecurityEventDetails(affectedUsername, environment, fullName, email), securityEventType, changerUsername, changerEnvironment);
    }

    private static String getChangerUsername(String affectedUsername)
    {
        PROUser userInfo = ExecutionContextManager.getContext().getUserInfo();
        if(userInfo == null) // no logged-in user: attribute the change to the affected user
            return affectedUsername;

        return userInfo.username;
    }

    private static String getChangerEnvironment(String environment)
    {
        PROUser userInfo = ExecutionContextManager.getContext().getUserInfo();
        if(userInfo == null) // no logged-in user: attribute the change to the affected environment
            return environment;

        return userInfo.environment;
    }

    /**
     * The fields are package-private and final; Gson still serializes them and leaves out any that
     * are null.
     */
    static class UserChangedSecurityEventDetails
    {
        final String username;
        final String environment;
        final String fullName;
        final String email;

        public UserChangedSecurityEventDetails(String username, String environment, String fullName, String email)
        {
            this.username = username;
            this.environment = environment;
            this.fullName = fullName;
            this.email = email;
        }
    }

}
