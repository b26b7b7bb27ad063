/*
 * Manages users: lookup, creation, group membership and deletion. Deleting a user hands every
 * record the user owned or sent to the admin enc, ADMIN_USER_ENC (0), then removes the user's
 * group memberships and API keys, and only then removes the user. Both user finders return
 * entities after calling removeNullValues on them. Membership changes enforce two rules: a group's
 * maxUsers cap, where a negative cap means no limit, and that a user cannot be removed from their
 * last group.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.dao.IPROAPIKeyDao;
import com.ixvovex.pro.data.dao.IPROAuthenticationUserDao;
import com.ixvovex.pro.data.dao.IPROAuthenticationUserGroupDao;
import com.ixvovex.pro.data.entities.PROAuthenticationGroup;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROAuthenticationUserGroup;
import com.ixvovex.pro.data.entities.PROAuthenticationUserGroupPK;
import com.ixvovex.pro.data.entities.PROAuthenticationUserPK;
import com.ixvovex.pro.data.entities.PROMessagingMessage;
import com.ixvovex.pro.data.entities.PROMessagingQueue;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.entities.PROStorageBucket;
import com.ixvovex.pro.data.entities.PROStorageObject;
import com.ixvovex.pro.data.entities.PROStorageObjectVersion;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.inject.Inject;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * DAO class for pro users
 */
@Component("PROAuthenticationUserDao")
public class PROAuthenticationUserDao extends GenericDao<PROAuthenticationUser>
        implements IPROAuthenticationUserDao {

    @InjectLogger
    private Logger logger;

    /**
     * The user enc that updateToUser writes into ownership and sender columns when a user is
     * deleted.
     */
    public static final int ADMIN_USER_ENC = 0;

    /**
     * Used during deletion to list and delete the user's membership rows.
     */
    @Inject
    private IPROAuthenticationUserGroupDao userGroupDao;

    @Inject
    private IPROAPIKeyDao apiKeyDao;

    @Override
    public PROAuthenticationUser find(Object id) throws DaoException {
        // Every user returned by this finder, and by getUser(int), which delegates here, has
        // removeNullValues applied first.
        PROAuthenticationUser user = super.find(id);
        user.removeNullValues();
        return user;
    }

    @Override
    public void delete(final PROAuthenticationUserPK pk) {
        // A user that cannot be found is logged and skipped, so deleting an already deleted user
        // does nothing.
        PROAuthenticationUser deletedUser = null;
        try {
            deletedUser = find(pk);
        } catch (DaoException ex) {
            logger.info("User with encoding {} already deleted", pk.getUserEnc());
        }
        if (deletedUser != null) {
            // The enc is read from the loaded entity and used as the old value in every
            // reassignment below.
            int deletedUserEnc = deletedUser.getPk().getUserEnc();

            //publications which were assigned to the deleted user
            //should be assigned to the admin user with userEnc=0.
            updateToUser(deletedUserEnc, PROMessagingQueue.class);
            updateToUser(deletedUserEnc, PROPublishingProject.class);
            updateToUser(deletedUserEnc, PROPublishingIxvovex.class);
            updateToUser(deletedUserEnc, PROSessionRequest.class);
            updateToUser(deletedUserEnc, PROStorageBucket.class);
            updateToUser(deletedUserEnc, PROStorageObject.class);
            updateToUser(deletedUserEnc, PROStorageObjectVersion.class);

            // Messages are matched by their sender column rather than an owner column.
            // updateToUser picks that column.
            updateToUser(deletedUserEnc, PROMessagingMessage.class);
            // Memberships are removed row by row through userGroupDao. This path does not apply
            // the last-group rule from removeUserFromGroup.
            removeFromGroups(deletedUser);

            // All reassignments and child-row deletions run before em.remove, so no remaining row
            // still carries the deleted user's enc.
            deleteUserAPIKeys(deletedUser);

            em.remove(deletedUser);
        }
    }

    /**
     * A DaoException from the key removal is caught here, so the user is still removed afterwards.
     */
    private void deleteUserAPIKeys(final PROAuthenticationUser deletedUser) {
        try {
            apiKeyDao.removeAllAPIKeysFromUser(deletedUser);
        } catch (DaoException e) {

        }
    }

    private void removeFromGroups(PROAuthenticationUser user) {
        // Each membership row is deleted by its composite id. A user with no memberships gives an
        // empty loop.
        for (final PROAuthenticationUserGroup proAuthenticationUserGroup : userGroupDao.getByUser(user)) {
            userGroupDao.delete(proAuthenticationUserGroup.getId());
        }
    }

    /**
     * Builds one bulk update per entity class that replaces oldUserEnc with ADMIN_USER_ENC. For
     * example, with oldUserEnc 42 on PROStorageBucket, the query is "update PROStorageBucket set
     * ownerId = :newUserEnc where ownerId = :oldUserEnc", which moves every bucket of user 42 to
     * user 0.
     */
    private void updateToUser(int oldUserEnc, @SuppressWarnings("rawtypes") Class entity) {
        // Most entities store their owner as owner.pk.userEnc. PROStorageBucket uses a flat
        // ownerId, and PROMessagingMessage uses sender.pk.userEnc.
        String column = "owner.pk.userEnc";
        if (entity.equals(PROStorageBucket.class)) {
            column = "ownerId";
        } else if (entity.equals(PROMessagingMessage.class)) {
            column = "sender.pk.userEnc";
        }
        final Query query = em.createQuery("update " + entity.getSimpleName() + " set "
                + column + " = :newUserEnc where " + column + " = :oldUserEnc");
        query.setParameter("newUserEnc", ADMIN_USER_ENC);
        query.setParameter("oldUserEnc", oldUserEnc);
        query.executeUpdate();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ixvovex.pro.data.dao.impl.GenericDao#create(java.lang.Object)
     */
    @Override
    public PROAuthenticationUser create(PROAuthenticationUser user)
            throws DaoException {
        // Any failure in the inherited create is reported as "user exists" for the login.
        try {
            return super.create(user);
        } catch (Exception e) {
            throw new DaoException(Message.PROMSG_PROAI_USREXIST.getCode(),
                    Message.PROMSG_PROAI_USREXIST, user.getLogin());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ixvovex.pro.data.dao.IPROAuthenticationUserDao#getUser(int, java.lang.String)
     */
    @Override
    public PROAuthenticationUser getUser(final int env, final String login) throws DaoException {
        // The login ignores case and env must match exactly, so the same login may exist in
        // different environments.
        final TypedQuery<PROAuthenticationUser> query = em.createQuery(
                "FROM " + type.getSimpleName() + " u WHERE lower(u.login) = lower(:login)" +
                        " AND u.env = :env",
                PROAuthenticationUser.class);
        query.setParameter("login", login);
        query.setParameter("env", env);
        List<PROAuthenticationUser> users = query.getResultList();
        // Only a single match is returned, after removeNullValues. Several matches or none throw,
        // with the user identified as env/login.
        if (users != null && users.size() == 1) {
            final PROAuthenticationUser user = users.get(0);
            user.removeNullValues();
            return user;
        } else if (users != null && users.size() > 1) {
            throw new DaoException(Message.PROMSG_DAO_MULTOBJECTEXIST.getCode(),
                    Message.PROMSG_DAO_MULTOBJECTEXIST, "user", env + "/" + login);
        } else {
            throw new DaoException(Message.PROMSG_DAO_OBJECTNEXIST.getCode(),
                    Message.PROMSG_DAO_OBJECTNEXIST, "user", env + "/" + login);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ixvovex.pro.data.dao.IPROAuthenticationUserDao#getUser(int)
     */
    @Override
    public PROAuthenticationUser getUser(final int userEnc) throws DaoException {
        return find(new PROAuthenticationUserPK(userEnc));
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.ixvovex.pro.data.dao.IPROAuthenticationUserDao#addUserToGroup(com.ixvovex
     * .pro.data.entities.PROAuthenticationUser,
     * com.ixvovex.pro.data.entities.PROAuthenticationGroup)
     */
    @Override
    public void addUserToGroup(PROAuthenticationUser user, PROAuthenticationGroup group)
            throws DaoException {
        final PROAuthenticationUserGroupPK pk = new PROAuthenticationUserGroupPK(user
                .getPk().getUserEnc(), group.getPk().getGrpEnc());
        // If the membership already exists, the call does nothing, so adding a user twice neither
        // fails nor counts against the cap.
        PROAuthenticationUserGroup ug = em.find(PROAuthenticationUserGroup.class, pk);
        if (ug == null) {
            final TypedQuery<Long> query = em.createQuery(
                    "SELECT COUNT(*) FROM PROAuthenticationUserGroup ug" +
                            " WHERE ug.id.grp = :grpId",
                    Long.class);
            query.setParameter("grpId", group.getPk().getGrpEnc());
            Long numberUsersInGroups = query.getSingleResult();
            logger.info("addUserToGroup {} so many users in group: {}; max={}",
                    group.getUsrgroup(), numberUsersInGroups, group.getMaxUsers()
            );
            // Unlike setGroupMaxUsers, this check uses >=, because it runs before the new member
            // is added. With a cap of 5, a count of 4 lets the user in and makes 5, and a count of
            // 5 throws. A negative cap never blocks.
            if (group.getMaxUsers() >= 0 && numberUsersInGroups >= group.getMaxUsers())     // can still add users if max_users<0
                throw new DaoException(
                        Message.PROMSG_PROAI_TOO_MANY_USERS_IN_GROUP.getCode(),
                        Message.PROMSG_PROAI_TOO_MANY_USERS_IN_GROUP, user.getLogin());

            // The membership row holds only the composite key of user enc and group enc.
            ug = new PROAuthenticationUserGroup(pk);
            em.persist(ug);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.ixvovex.pro.data.dao.IPROAuthenticationUserDao#removeUserFromGroup(com
     * .ixvovex.pro.data.entities.PROAuthenticationUser,
     * com.ixvovex.pro.data.entities.PROAuthenticationGroup)
     */
    @Override
    public void removeUserFromGroup(PROAuthenticationUser user, PROAuthenticationGroup group)
            throws DaoException {
        final PROAuthenticationUserGroupPK pk = new PROAuthenticationUserGroupPK(user
                .getPk().getUserEnc(), group.getPk().getGrpEnc());
        // Removing a membership that does not exist does nothing.
        final PROAuthenticationUserGroup ug = em.find(PROAuthenticationUserGroup.class, pk);
        if (ug != null) {
            final TypedQuery<Long> query = em.createQuery(
                    "SELECT COUNT(*) FROM PROAuthenticationUserGroup ug WHERE ug.id.usr = :usrId", Long.class);
            query.setParameter("usrId", pk.getUsr());
            Long number = query.getSingleResult();
            // A user in one group cannot be removed from it, so this path always leaves at least
            // one membership. For example, a user in 2 groups can be removed from one of them, and
            // is then left in 1.
            if (number <= 1) {
                throw new DaoException(Message.PROMSG_PROAI_LASTGROUP.getCode(),
                        Message.PROMSG_PROAI_LASTGROUP, user.getLogin());
            } else {
                em.remove(ug);
            }
        }
    }

    @Override
    public List<Integer> deleteAllUsersInEnv(int envId) {
        // Only the encs are read first, and each one is then deleted through delete(pk), so every
        // user in the environment gets the full reassignment and cleanup.
        final String queryString = "SELECT u.pk.userEnc FROM " + type.getSimpleName() + " u WHERE u.env = :env ";
        final TypedQuery<Integer> idsQuery = em.createQuery(queryString, Integer.class);
        idsQuery.setParameter("env", envId);
        final List<Integer> ids = idsQuery.getResultList();
        for (Integer userEnc : ids) {
            final PROAuthenticationUserPK pk = new PROAuthenticationUserPK(userEnc);
            delete(pk);
        }
        // The result lists every enc found in the environment, including any whose find failed and
        // was skipped in delete.
        return ids;
    }

    @Override
    public PROAuthenticationUser findByUserIdAndEnv(int id, int envId) throws DaoException {
        final TypedQuery<PROAuthenticationUser> query = em.createQuery("FROM " + type.getSimpleName() + " WHERE id = :id and env = :envId", type);
        query.setParameter("id", id);
        query.setParameter("envId", envId);

        // An empty result becomes a not-exist error that names the type and the id.
        final Optional<PROAuthenticationUser> optional = getOptional(query, "id = " + id + ", envId = " + envId);
        if (!optional.isPresent()) {
            throw new DaoException(Message.PROMSG_DAO_OBJECTNEXIST.getCode(),
                    Message.PROMSG_DAO_OBJECTNEXIST, type.getSimpleName(), id);
        }

        return optional.get();
    }

    @Override
    public PROAuthenticationUser findByToken(String token) throws DaoException {
        // Only users whose token is enabled are matched, so a user with a disabled token gets the
        // not-exist error.
        final TypedQuery<PROAuthenticationUser> query = em.createQuery("FROM " + type.getSimpleName() + " WHERE token = :token and token_enabled = true", type);
        query.setParameter("token", token);
        final Optional<PROAuthenticationUser> optional = getOptional(query, "token = " + token);
        if (!optional.isPresent()) {
            throw new DaoException(Message.PROMSG_DAO_OBJECTNEXIST.getCode(), Message.PROMSG_DAO_OBJECTNEXIST, type.getSimpleName(), token);
        }
        return optional.get();
    }
}
