/*
 * Turns a change of a project's permission string into one security event that lists which entity
 * permissions were added and which were removed. handleEvent parses the new and old strings, then
 * runs difference twice with the lists swapped: entries only in the new list count as added,
 * entries only in the old list as removed. Each remaining entry is converted into the event's own
 * entity and rights form, with environment, user and group names looked up through the injected
 * service and DAOs. The finished event goes to the security event handler for logging.
 */
package com.ixvovex.pro.logging.security;

import com.ixvovex.pro.authentication.data.Authorization;
import com.ixvovex.pro.authentication.data.Entity;
import com.ixvovex.pro.authentication.data.EntityAuthorization;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;
import com.ixvovex.pro.data.dao.IPROAuthenticationGroupDao;
import com.ixvovex.pro.data.dao.IPROAuthenticationUserDao;
import com.ixvovex.pro.data.entities.PROAuthenticationEnvironment;
import com.ixvovex.pro.data.entities.PROAuthenticationGroup;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.i18n.IMessageSupport;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.exceptions.ServiceRuntimeException;
import com.ixvovex.pro.service.user.EnvironmentService;

import jakarta.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ProjectPermissionsSecurityEventHelper
{
    @Inject
    private SecurityEventHandler securityEventHandler;

    @Inject
    private EnvironmentService environmentService;

    @Inject
    private IPROAuthenticationGroupDao groupDao;

    @Inject
    private IPROAuthenticationUserDao userDao;

    @Inject
    protected IMessageSupport messageSource;

    /**
     * An entry whose rights change for the same entity shows up twice, because entries compare by
     * version, entity and rights together. For example, a group going from read to read and write
     * appears in removedPermissions with its old rights and in addedPermissions with the new ones.
     * Identical strings give two empty lists, and the event is still sent.
     */
    public void handleEvent(ProjectSecurityEventDetails projectDetails, String newAuth, String oldAuth) throws ServiceException
    {
        EntityAuthorizationList newList = new EntityAuthorizationList(newAuth);
        EntityAuthorizationList oldList = new EntityAuthorizationList(oldAuth);
        List<ProjectPermissionsSecurityEvent.ProjectPermissionsSecurityEventDetailsElement> addedPermissions = difference(newList, oldList);
        List<ProjectPermissionsSecurityEvent.ProjectPermissionsSecurityEventDetailsElement> removedPermissions = difference(oldList, newList);
        securityEventHandler.handleEvent(new ProjectPermissionsSecurityEvent(projectDetails, addedPermissions, removedPermissions));
    }

    /**
     * Returns the entries of first that have no equal in second, in first's order, converted for
     * the event.
     */
    private List<ProjectPermissionsSecurityEvent.ProjectPermissionsSecurityEventDetailsElement> difference(EntityAuthorizationList first, EntityAuthorizationList second) throws ServiceException
    {
        try
        {
            // Wrapping makes removeAll compare entries through the wrapper's equals on version,
            // entity and rights.
            List<EntityAuthorizationWrapper> firstList = EntityAuthorizationWrapper.wrap(first);
            List<EntityAuthorizationWrapper> secondList = EntityAuthorizationWrapper.wrap(second);

            // removeAll drops every entry of firstList that equals any entry of secondList, so
            // duplicates that match are all removed.
            firstList.removeAll(secondList);

            // Only the leftover entries are converted, so name lookups run just for changed
            // permissions.
            return firstList.stream().map(EntityAuthorizationWrapper::unwrap).map(this::convert)
                    .collect(Collectors.toList());
        }
        catch(ServiceRuntimeException e)
        {
            // convert cannot throw a checked exception from inside the stream, so it wraps DAO
            // failures in ServiceRuntimeException. Here that is turned back into a checked
            // ServiceException with the same code and message.
            throw new ServiceException(e.getErrorCode(), e.getMessage(), e);
        }
    }

    /**
     * Builds the event form of one entry: its deny, read, write and execute flags, plus an entity
     * that is a user, the whole environment or a group. Each entity is labelled with the
     * environment name from environmentService.
     */
    private ProjectPermissionsSecurityEvent.ProjectPermissionsSecurityEventDetailsElement convert(EntityAuthorization entityAuthorization)
    {
        try
        {
            Authorization oldAuth = entityAuthorization.getAuth();
            ProjectPermissionsSecurityEvent.Authorization authorization = new ProjectPermissionsSecurityEvent.Authorization(oldAuth.getDeny(), oldAuth.getRead(), oldAuth.getWrite(), oldAuth.getExecute());

            Entity oldEntity = entityAuthorization.getEntity();
            PROAuthenticationEnvironment environment = environmentService.getEnvironment(oldEntity.getEnvironment());

            ProjectPermissionsSecurityEvent.Entity entity;
            if(oldEntity.isUser())
            {
                // A user that no longer exists in this environment is not found and leaves user
                // null, and its numeric id is then logged in place of the login.
                PROAuthenticationUser user = null;
                try
                {
                    // Any DaoException from this lookup is swallowed, so a failed user lookup does
                    // not abort the event.
                    user = userDao.findByUserIdAndEnv(oldEntity.getId(), oldEntity.getEnvironment());
                }
                catch(DaoException ignored)
                {
                }
                entity = new ProjectPermissionsSecurityEvent.User(environment.getEnvironment(), user != null ? user.getLogin() : String.valueOf(oldEntity.getId()));
            }
            else
            {
                // id 65535 stands for the environment as a whole
                if(oldEntity.getId() == Entity.ENVIRONMENT_ID)
                {
                    entity = new ProjectPermissionsSecurityEvent.Environment(environment.getEnvironment());
                }
                else
                {
                    // Unlike the user branch, a DaoException here is not caught locally and
                    // reaches the catch below.
                    PROAuthenticationGroup group = groupDao.findByGroupIdAndEnv(oldEntity.getId(), oldEntity.getEnvironment());
                    entity = new ProjectPermissionsSecurityEvent.Group(environment.getEnvironment(), group.getUsrgroup());
                }

            }

            return new ProjectPermissionsSecurityEvent.ProjectPermissionsSecurityEventDetailsElement(entity, authorization);

        }
        catch(DaoException e)
        {
            // The message is localized through messageSource before wrapping, and difference later
            // rethrows it as ServiceException.
            throw new ServiceRuntimeException(e.getErrorCode(), messageSource.getMessage(e.getMessageObject(), e.getMessageParts()),e);
        }
    }

    /**
     * Gives an EntityAuthorization its own equality, so list operations treat two entries as the
     * same when version, entity and rights match.
     */
    private static class EntityAuthorizationWrapper
    {
        private final EntityAuthorization entityAuthorization;

        private EntityAuthorizationWrapper(EntityAuthorization entityAuthorization)
        {
            this.entityAuthorization = entityAuthorization;
        }

        static List<EntityAuthorizationWrapper> wrap(EntityAuthorizationList list)
        {
            return list.getEntityAuthorizationList().stream().map(EntityAuthorizationWrapper::new).collect(Collectors.toList());
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o)
            {
                return true;
            }
            if(o == null || getClass() != o.getClass())
            {
                return false;
            }
            EntityAuthorizationWrapper that = (EntityAuthorizationWrapper) o;
            return entityAuthorization.getVersion() == that.entityAuthorization.getVersion() &&
                    entityAuthorization.getEntity().equals(that.entityAuthorization.getEntity()) &&
                    entityAuthorization.getAuth().equals(that.entityAuthorization.getAuth());
        }

        @Override
        public int hashCode()
        {
            // Combines the same three parts that equals compares, using the multiplier 31, so
            // equal wrappers always share a hash code.
            int result = entityAuthorization.getVersion();
            result = 31 * result + entityAuthorization.getEntity().hashCode();
            result = 31 * result + entityAuthorization.getAuth().hashCode();
            return result;
        }

        private EntityAuthorization unwrap()
        {
            return entityAuthorization;
        }
    }
}
