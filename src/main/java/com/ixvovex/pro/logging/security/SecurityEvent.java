package com.ixvovex.pro.logging.security;

import com.ixvovex.pro.common.context.ExecutionContextManager;

import java.util.Date;

/**
 * Abstract class that should be extended by all classes that are logged by the security logger.
 */
public abstract class SecurityEvent
{
    private final Date dateTime;
    final String dnsName;
    final String username;
    final String environment;

    final SecurityEventType type;
    final Object details;

    /**
     * dnsName is read from the current execution context while the event is built, so there must
     * be a context on the thread at that point.
     */
    SecurityEvent(Object details, SecurityEventType type, String username, String environment)
    {
        // The timestamp is taken when the event is built, not when it is processed later.
        // getTimestamp reads it back.
        this.dateTime = new Date();
        this.type = type;
        this.details = details;
        this.dnsName = ExecutionContextManager.getContext().getDnsName();
        this.username = username;
        this.environment = environment;
    }

    /**
     * Attributes the event to the logged-in user. This needs getUserInfo() to be non-null, or
     * construction fails.
     */
    SecurityEvent(Object details, SecurityEventType securityEventType)
    {
        this(details,
                securityEventType,
                ExecutionContextManager.getContext().getUserInfo().username,
                ExecutionContextManager.getContext().getUserInfo().environment);
    }

    /**
     * Expose the timestamp for this event when it was created.
     *
     * @return The time in milliseconds when this event was created.
     */
    long getTimestamp()
    {
        return dateTime.getTime();
    }

    /**
     * Masks a secret so that at most its last characters end up in the security log.
     */
    static String maskSecret(String secret)
    {
        if(secret == null)
        {
            return null;
        }
        // Secrets of 8 characters or fewer are replaced completely, so the visible last 4
        // characters are never half of the secret or more.
        if(secret.length() <= 8)
        {
            return "****";
        }
        // For example, "abcdefghij" (10 characters) becomes "****ghij". A 9-character secret still
        // shows only its last 4.
        return "****" + secret.substring(secret.length() - 4);
    }

    /**
     * Specifies which type this security event is about.
     */
    enum SecurityEventType
    {
        USER_LOGON,
        USER_LOGON_FAILURE,
        USER_LOGOUT,
        USER_BLOCKED,

        USER_DISASSOCIATE_USER_GROUP,
        USER_ASSOCIATE_USER_GROUP,
        USER_CREATED,
        USER_MODIFIED,
        USER_DELETED,
        GROUP_CREATED,
        GROUP_DELETED,
        ENVIRONMENT_CREATED,
        ENVIRONMENT_DELETED,
        ENVIRONMENT_UPDATED,
        ASSOCIATE_ENVIRONMENT_WITH_SAML,
        ASSOCIATE_ENVIRONMENT_WITH_AD,
        DISASSOCIATE_ENVIRONMENT_WITH_SAML,
        DISASSOCIATE_ENVIRONMENT_WITH_AD,
        UPDATE_PASSWORD,
        PROJECT_CATEGORY_ADDED,
        PROJECT_CATEGORY_UPDATED,
        PROJECT_CATEGORY_DELETED,
        PROJECT_PERMISSIONS,
        PROJECT_ADDED,
        PROJECT_UPDATED,
        PROJECT_DELETED,
        PROJECT_INVALIDATED,
        IXVOVEX_VERSION_ADDED,
        IXVOVEX_VERSION_DELETED,
        AUTHORIZATION_CHECK_FAILED,

        USER_TOKEN_LOGON,
        USER_TOKEN_LOGON_FAILURE,
        USER_API_KEY_LOGON,
        USER_API_KEY_LOGON_FAILURE,

        API_KEY_CREATED,
        API_KEY_DELETED,

        REST_TOKEN_LOGON,
        REST_TOKEN_LOGON_FAILURE
    }
}
