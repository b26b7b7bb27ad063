/*
 * Checks a ticket against an authorization and turns a refusal into a logged security event plus
 * an ExpectedUserException. The generic overloads accept the authorization as a string, a list of
 * entries or a long, and each delegates to the matching AuthenticationHelper.hasAccess. The
 * project, bucket and object overloads pick a localized message by permission flag from static
 * maps, then call the string-form check.
 */
package com.ixvovex.pro.authentication;

import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.PROStorageBucket;
import com.ixvovex.pro.data.entities.PROStorageObject;
import com.ixvovex.pro.data.i18n.IMessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.logging.security.AuthorizationCheckFailedSecurityEvent;
import com.ixvovex.pro.logging.security.SecurityEventHandler;
import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

import static com.ixvovex.pro.data.i18n.MessageSupport.Message.*;

@Component
public class PermissionService {

    @Inject
    private SecurityEventHandler securityEventHandler;

    @Inject
    protected IMessageSupport messageSource;

    /**
     * Passes securityErrorMessage as moreDetails too, so the event and the exception carry the
     * same text twice.
     */
    public void checkPermission(int permFlags, String authList, PROTicket ticket, int securityErrorCode, String securityErrorMessage) throws ExpectedUserException {
        checkPermission(permFlags, authList, ticket, securityErrorCode, securityErrorMessage, securityErrorMessage);
    }

    public void checkPermission(int permFlags, String authList, PROTicket ticket, int securityErrorCode, String securityErrorMessage, String moreDetails) throws ExpectedUserException {
        if (!AuthenticationHelper.hasAccess(permFlags, authList, ticket)) {
            throwException(securityErrorCode, securityErrorMessage, moreDetails);
        }
    }

    public void checkPermission(int permFlags, List<PROEntityAuthorization> authList, PROTicket ticket, int securityErrorCode, String securityErrorMessage, String moreDetails) throws ExpectedUserException {
        if (!AuthenticationHelper.hasAccess(permFlags, authList, ticket)) {
            throwException(securityErrorCode, securityErrorMessage, moreDetails);
        }
    }

    public void checkPermission(int permFlags, long authList, PROTicket ticket, int securityErrorCode, String securityErrorMessage, String moreDetails) throws ExpectedUserException {
        if (!AuthenticationHelper.hasAccess(permFlags, authList, ticket)) {
            throwException(securityErrorCode, securityErrorMessage, moreDetails);
        }
    }

    /**
     * Only a root admin passes. No authorization list is consulted here.
     */
    public void checkCanDeleteNamedUsersGroup(PROTicket ticket, int securityErrorCode, String securityErrorMessage, String moreDetails) throws ExpectedUserException {
        if (!AuthenticationHelper.isRootAdmin(ticket)) {
            throwException(securityErrorCode, securityErrorMessage, moreDetails);
        }
    }

    /**
     * The event is recorded before the throw, so every denied check is reported even if the caller
     * catches the exception.
     */
    private void throwException(int securityErrorCode, String securityErrorMessage, String moreDetails) throws ExpectedUserException {
        securityEventHandler.handleEvent(new AuthorizationCheckFailedSecurityEvent(securityErrorMessage, moreDetails));
        throw new ExpectedUserException(securityErrorCode, securityErrorMessage, moreDetails);
    }

    /**
     * Keys must match permFlags exactly: only 4, 8 and 16 have an entry, so a combined value such
     * as 12 (4 | 8) finds no message.
     */
    private static final Map<Integer, Message> projectPermissionMessages = ImmutableMap.of(
            4, PROMSG_PROP_NOAUTHEXECAPP,
            8, PROMSG_PROP_NOAUTHWRITEAPP,
            16, PROMSG_PROP_NOAUTHEXECAPP
    );

    /**
     * The message argument is "name/version", so project "app" at version "2" gives "app/2". That
     * text serves as both the error message and the details through the five-argument overload.
     */
    public void checkPermission(int permFlags, PROPublishingProject project, PROTicket ticket) throws ExpectedUserException {
        Message message = projectPermissionMessages.get(permFlags);
        checkPermission(permFlags, project.getAuthorization(), ticket, message.getCode(), messageSource.getMessage(message, project.getName() + '/' + project.getVersion()));
    }

    private static final Map<Integer, Message> bucketPermissionMessages = ImmutableMap.of(
            4, PROMSG_PROS_NOAUTHBUCK_R,
            8, PROMSG_PROS_NOAUTHBUCK_W,
            16, PROMSG_PROS_NOAUTHBUCK_X
    );

    /**
     * Unlike the project check, the main message is the generic PROMSG_PROS_ERR, and the
     * bucket-specific text with the bucket label goes into the details.
     */
    public void checkPermission(int permFlags, PROStorageBucket bucket, PROTicket ticket) throws ExpectedUserException {

        Message message = bucketPermissionMessages.get(permFlags);
        checkPermission(permFlags, bucket.getAuthorization(), ticket, message.getCode(), messageSource.getMessage(PROMSG_PROS_ERR), messageSource.getMessage(message, bucket.getLabel()));
    }

    private static final Map<Integer, Message> objectPermissionMessages = ImmutableMap.of(
            4, PROMSG_PROS_NOAUTHOBJ_R,
            8, PROMSG_PROS_NOAUTHOBJ_W,
            16, PROMSG_PROS_NOAUTHOBJ_X
    );

    /**
     * Same scheme as the bucket check: the generic PROMSG_PROS_ERR is the message, and the
     * object-specific text with the object label is the details.
     */
    public void checkPermission(int permFlags, PROStorageObject object, PROTicket ticket) throws ExpectedUserException {
        Message message = objectPermissionMessages.get(permFlags);
        checkPermission(permFlags, object.getAuthorization(), ticket, message.getCode(), messageSource.getMessage(PROMSG_PROS_ERR), messageSource.getMessage(message, object.getLabel()));
    }

}
