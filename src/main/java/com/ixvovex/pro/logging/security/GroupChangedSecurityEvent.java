/*
 * Builds security events recording that a group was created or deleted in an environment; both
 * factories store the group and environment names and differ in the event type.
 */
package com.ixvovex.pro.logging.security;

public class GroupChangedSecurityEvent extends SecurityEvent {

    public static GroupChangedSecurityEvent groupCreated(String groupName, String environment) {
        return new GroupChangedSecurityEvent(groupName, environment, SecurityEventType.GROUP_CREATED);
    }

    public static GroupChangedSecurityEvent groupDeleted(String groupName, String environment) {
        return new GroupChangedSecurityEvent(groupName, environment, SecurityEventType.GROUP_DELETED);
    }

    /**
     * Package-private, so other code in this package can pass any event type, not only these two.
     */
    GroupChangedSecurityEvent(String groupName, String environment, SecurityEventType securityEventType) {
        super(new GroupChangedSecurityEventDetails(groupName, environment), securityEventType);
    }

    static class GroupChangedSecurityEventDetails {
        public GroupChangedSecurityEventDetails(String groupName, String environment) {
            this.groupName = groupName;
            this.environment = environment;
        }

        final String groupName;
        final String environment;
    }

}
