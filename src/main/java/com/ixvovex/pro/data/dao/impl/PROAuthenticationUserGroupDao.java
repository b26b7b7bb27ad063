/*
 * Reads user-to-group membership rows by one side of their composite id. getByGroup filters on
 * id.grp using the group's grpEnc, and getByUser filters on id.usr using the user's enc. Both
 * return an empty list when nothing matches. Deleting a user uses getByUser to find the
 * memberships to remove.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.IPROAuthenticationUserGroupDao;
import com.ixvovex.pro.data.entities.PROAuthenticationGroup;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROAuthenticationUserGroup;

import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * DAO class for pro user to group relation
 */
@Component("PROAuthenticationUserGroupDao")
public class PROAuthenticationUserGroupDao extends GenericDao<PROAuthenticationUserGroup>
        implements IPROAuthenticationUserGroupDao {

    /*
     * (non-Javadoc)
     * @see com.ixvovex.pro.data.dao.IPROAuthenticationUserGroupDao#
     * getByGroup
     * (com.ixvovex.pro.data.entities.PROAuthenticationGroup)
     */
    @Override
    public List<PROAuthenticationUserGroup> getByGroup(PROAuthenticationGroup group) {
        // Matches on the group's grpEnc, so this returns one row for each member of the group.
        final TypedQuery<PROAuthenticationUserGroup> query = em.createQuery("FROM " + type.getSimpleName() + " u WHERE u.id.grp = :grp", type);
        query.setParameter("grp", group.getPk().getGrpEnc());
        return query.getResultList();
    }

    /*
     * (non-Javadoc)
     * @see com.ixvovex.pro.data.dao.IPROAuthenticationUserGroupDao#
     * getByUser
     * (com.ixvovex.pro.data.entities.PROAuthenticationUser)
     */
    @Override
    public List<PROAuthenticationUserGroup> getByUser(PROAuthenticationUser user) {
        // Matches on the user's enc, so this returns one row for each group the user belongs to.
        final TypedQuery<PROAuthenticationUserGroup> query = em.createQuery("FROM " + type.getSimpleName() + " u WHERE u.id.usr = :usr", type);
        query.setParameter("usr", user.getPk().getUserEnc());
        return query.getResultList();
    }
}
