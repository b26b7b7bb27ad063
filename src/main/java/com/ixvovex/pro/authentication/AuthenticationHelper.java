/*
 * Provides static checks of whether a ticket's user and groups hold given access flags. The
 * granted flags can come from an authorization string, a list of entity authorizations or a packed
 * long. Each hasAccess overload derives the granted flag bits through EntityAuthorization or
 * EntityAuthorizationList, passing the user's entity and the ticket's groups, then tests them
 * against the requested mask.
 */
package com.ixvovex.pro.authentication;

import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.authentication.data.EntityAuthorization;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;
import com.google.common.primitives.Ints;

import java.util.List;

public class AuthenticationHelper
{
    /**
     * Private constructor, because the class has only static methods.
     */
    private AuthenticationHelper (){
    }

    public static boolean isRootAdmin (PROTicket ticket)
    {
        return EntityAuthorization.isRootAdminEntity (ticket.user.entity);
    }

    /**
     * True when any requested bit is granted, not necessarily all of them; for flags 6 and granted
     * flags 4, 6 & 4 = 4 > 0 passes.
     */
    public static boolean hasAccess (int flags, String authorizationString, PROTicket ticket)
    {
        return (getAuthorizationFlags (authorizationString, ticket) & flags) > 0;
    }

    static boolean hasAccess (int flags, List<PROEntityAuthorization> authorizationList, PROTicket ticket)
    {
        return (getAuthorizationFlags (authorizationList, ticket) & flags) > 0;
    }

    static boolean hasAccess (int flags, long entityAuthorization, PROTicket ticket)
    {
        return (getAuthorizationFlags (entityAuthorization, ticket) & flags) > 0;
    }

    private static int getAuthorizationFlags (long entityAuthorization, PROTicket ticket)
    {
        // an unset authorization grants the full set of access flags
        if (entityAuthorization == 0)
        {
            return 30;
        }
        // Ints.asList presents the ticket's int[] groups as the List<Integer> this API takes; an
        // empty array yields an empty list.
        return (EntityAuthorization.getEntityAuthorizationFlags (new EntityAuthorization (entityAuthorization), ticket.user.entity, Ints.asList (ticket.groups)));
    }

    private static int getAuthorizationFlags (List<PROEntityAuthorization> authorizationList, PROTicket ticket)
    {
        // A fresh PROUser carrying only the entity is enough, because the overload it calls reads
        // nothing but user.entity.
        PROUser user = new PROUser ();
        user.entity = ticket.user.entity;

        return getAuthorizationFlags (authorizationList, user, ticket.groups);
    }

    private static int getAuthorizationFlags (List<PROEntityAuthorization> authorizationList, PROUser user, int[] groups) {
        return EntityAuthorizationList.getAuthorizationFlags (EntityAuthorizationList.decode (authorizationList), user.entity, Ints.asList (groups));
    }

    private static int getAuthorizationFlags (String authorizationString, PROTicket ticket)
    {
        return EntityAuthorizationList.getAuthorizationFlags (EntityAuthorizationList.decode (authorizationString), ticket.user.entity, Ints.asList (ticket.groups));
    }
}
