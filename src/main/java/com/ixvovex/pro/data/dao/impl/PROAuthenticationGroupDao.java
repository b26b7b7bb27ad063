/*
 * Manages authentication groups: creation, lookup by environment and name, listing by environment
 * or by member, and a per-group member cap. Membership is read from PROAuthenticationUserGroup
 * rows, whose id.grp holds a group's grpEnc and whose id.usr holds a user's enc. A maxUsers value
 * below zero means the group has no limit. Name lookups ignore case, and single-result finders
 * throw a DaoException when they find no match or more than one.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.dao.IPROAuthenticationGroupDao;
import com.ixvovex.pro.data.entities.PROAuthenticationGroup;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.persistence.TypedQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * DAO class for pro auth groups
 */
@Component("PROAuthenticationGroupDao")
public class PROAuthenticationGroupDao extends GenericDao<PROAuthenticationGroup>
        implements IPROAuthenticationGroupDao {

    @InjectLogger
    private Logger logger;

    /*
     * (non-Javadoc)
     * @see com.ixvovex.pro.data.dao.impl.GenericDao#create(java.lang.Object)
     */
    @Override
    public PROAuthenticationGroup create(PROAuthenticationGroup entity)
            throws DaoException {
        // Any failure in the inherited create is reported as "group exists", with the group name
        // and the original exception attached.
        try {
            return super.create(entity);
        } catch (Exception e) {
            throw new DaoException(Message.PROMSG_PROAI_GRPEXIST.getCode(),
                    Message.PROMSG_PROAI_GRPEXIST, entity.getUsrgroup(), e);
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see com.ixvovex.pro.data.dao.IPROAuthenticationGroupDao#getGroupsByUser(com.ixvovex.pro.data.entities.PROAuthenticationGroup)
     */
    @Override
    public int getGroupsByUser(PROAuthenticationGroup proGroup) {
        // This method counts membership rows for the group's grpEnc, so it returns the number of
        // users in the group, not a list of groups. The Long count is narrowed to int.
        final TypedQuery<Long> query = em.createQuery(
                "SELECT COUNT(*) FROM PROAuthenticationUserGroup ug"
                        + " WHERE ug.id.grp = :grpId",
                Long.class);
        query.setParameter("grpId", proGroup.getPk().getGrpEnc());
        final Long numberUsersInGroup = query.getSingleResult();
        return numberUsersInGroup.intValue();
    }

    @Override
    public void setGroupMaxUsers(PROAuthenticationGroup grp, int max_users) throws DaoException {


        // This is the same member count that addUserToGroup uses. The new cap is checked against
        // it before anything is written.
        final TypedQuery<Long> query = em.createQuery(
                "SELECT COUNT(*) FROM PROAuthenticationUserGroup ug"
                        + " WHERE ug.id.grp = :grpId",
                Long.class);
        query.setParameter("grpId", grp.getPk().getGrpEnc());
        logger.info("setGroupMaxUsers: query grpId is {}",grp.getPk().getGrpEnc());
        logger.info("setGroupMaxUsers: query is {}",query.toString());


        Long numberUsersInGroup = query.getSingleResult();
        // The new maximum is set on the group first, so the check below compares against the
        // requested value and not the stored one.
        grp.setMaxUsers(max_users);
        logger.info("setGroupMaxUsers {} has so many users in group: {}; new max={}",
                grp.getUsrgroup(), numberUsersInGroup, grp.getMaxUsers()
        );
        // Only a count strictly above the cap is rejected. With a cap of 3, a group with 3 members
        // passes and a group with 4 throws. Existing members are never removed. A negative cap
        // always passes.
        if (grp.getMaxUsers() >= 0 && numberUsersInGroup > grp.getMaxUsers())     // can still add users if max_users<0
            throw new DaoException(
                    Message.PROMSG_PROAI_TOO_MANY_USERS_IN_GROUP.getCode(),
                    Message.PROMSG_PROAI_TOO_MANY_USERS_IN_GROUP, grp.getUsrgroup());
        // The update is reached only when the member count fits within the new cap.
        super.update(grp);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ixvovex.pro.data.dao.IPROAuthenticationGroupDao#getGroup(int, java.lang.String)
     */
    @Override
    public PROAuthenticationGroup getGroup(final int env, final String name) throws DaoException {
        // The env must match exactly and the name ignores case. Error messages identify the group
        // as env/name, for example "2/admins".
        final TypedQuery<PROAuthenticationGroup> query = em.createQuery(
                "SELECT g FROM " + type.getSimpleName() + " g" +
                        " WHERE g.env = :env AND lower(g.usrgroup) = lower(:name)",
                PROAuthenticationGroup.class);
        query.setParameter("env", env);
        query.setParameter("name", name);
        List<PROAuthenticationGroup> groups = query.getResultList();
        // One match returns it, several throw the multiple-objects error, and none throws the
        // not-exist error.
        if (groups != null && groups.size() == 1) {
            return groups.get(0);
        } else if (groups != null && groups.size() > 1) {
            throw new DaoException(Message.PROMSG_DAO_MULTOBJECTEXIST.getCode(),
                    Message.PROMSG_DAO_MULTOBJECTEXIST, "group", env + "/" + name);
        } else {
            throw new DaoException(Message.PROMSG_DAO_OBJECTNEXIST.getCode(),
                    Message.PROMSG_DAO_OBJECTNEXIST, "group", env + "/" + name);
        }
    }

    @Override
    public List<PROAuthenticationGroup> getGroupsByEnv(int env) {
        TypedQuery<PROAuthenticationGroup> query = em.createQuery(
                "SELECT g FROM " + type.getSimpleName() + " g" +
                        " WHERE g.env = :env", PROAuthenticationGroup.class);
        // An environment with no groups gives an empty list, not an exception.
        query.setParameter("env", env);
        return query.getResultList();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ixvovex.pro.data.dao.IPROAuthenticationGroupDao#getGroupsByUser(int)
     */
    @Override
    public List<PROAuthenticationGroup> getGroupsByUser(int user_enc) {
        // Two steps: first collect the user's group ids from the membership table, then load the
        // matching groups. The id list is written into the query text by the inherited
        // createStringOfNumbersFrom.
        Collection<Integer> grpEncList = getGroupIdsByUser(user_enc);
        if (grpEncList != null && !grpEncList.isEmpty()) {
            final TypedQuery<PROAuthenticationGroup> query = em.createQuery(
                    "FROM " + type.getSimpleName() + " g"
                            + " WHERE g.pk.grpEnc IN " + createStringOfNumbersFrom(grpEncList),
                    PROAuthenticationGroup.class);
            return query.getResultList();
        }

        // A user with no memberships gets an empty, immutable list, and the IN query is never
        // built with an empty set.
        return Collections.emptyList();
    }

    private Collection<Integer> getGroupIdsByUser(int user_enc) {
        // This returns the id.grp value of every membership row for the user, one per group, and
        // an empty list when the user has none.
        final TypedQuery<Integer> query = em.createQuery(
                "SELECT ug.id.grp FROM PROAuthenticationUserGroup ug"
                        + " WHERE ug.id.usr = :user_enc",
                Integer.class);
        query.setParameter("user_enc", user_enc);
        return query.getResultList();
    }

    @Override
    public PROAuthenticationGroup findByGroupIdAndEnv(int id, int envId) throws DaoException {
        final TypedQuery<PROAuthenticationGroup> query = em.createQuery("FROM " + type.getSimpleName() + " WHERE id = :id and env = :envId", type);
        query.setParameter("id", id);
        query.setParameter("envId", envId);

        // The id and env criteria are passed to getOptional as text. An empty result becomes a
        // not-exist error that names the type and the id only.
        final Optional<PROAuthenticationGroup> optional = getOptional(query, "id = " + id + ", envId = " + envId);
        if (!optional.isPresent()) {
            throw new DaoException(Message.PROMSG_DAO_OBJECTNEXIST.getCode(),
                    Message.PROMSG_DAO_OBJECTNEXIST, type.getSimpleName(), id);
        }

        return optional.get();
    }
}
