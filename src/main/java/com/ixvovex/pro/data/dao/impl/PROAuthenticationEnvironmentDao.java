/*
 * Looks up authentication environments, turns failures into message-coded DaoExceptions, and
 * clears the default flag in bulk, on top of the shared entity manager and entity type from
 * GenericDao. Both finders match case-insensitively and require exactly one row: none gives a
 * not-exist error and several give a multiple-objects error.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.IPROAuthenticationEnvironmentDao;
import com.ixvovex.pro.data.entities.PROAuthenticationEnvironment;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.exceptions.DaoException;
import com.google.common.collect.Iterables;

import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * DAO class for pro auth environments
 */
@Component("PROAuthenticationEnvironmentDao")
public class PROAuthenticationEnvironmentDao
        extends GenericDao<PROAuthenticationEnvironment> implements IPROAuthenticationEnvironmentDao {

    /*
     * (non-Javadoc)
     *
     * @see com.ixvovex.pro.data.dao.impl.GenericDao#create(java.lang.Object)
     */
    @Override
    public PROAuthenticationEnvironment create(PROAuthenticationEnvironment environment)
            throws DaoException {
        // Any exception from the inherited create, whatever its cause, is reported as "environment
        // exists", with the environment value and the original exception attached.
        try {
            return super.create(environment);
        } catch (Exception e) {
            throw new DaoException(Message.PROMSG_PROAI_ENVEXIST.getCode(),
                    Message.PROMSG_PROAI_ENVEXIST, environment.getEnvironment(), e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.ixvovex.pro.data.dao.IPROAuthenticationEnvironmentDao#getEnvByName(java.lang.String)
     */
    @Override
    public PROAuthenticationEnvironment getEnvByName(final String name) throws DaoException {
        // Both sides are lower-cased, so a name of "Prod" matches a stored "prod".
        final TypedQuery<PROAuthenticationEnvironment> query = em.createQuery(
                "FROM " + type.getSimpleName() + " e WHERE lower(e.environment) = lower(:name)",
                PROAuthenticationEnvironment.class);
        query.setParameter("name", name);
        List<PROAuthenticationEnvironment> envs = query.getResultList();
        // Exactly one row is returned. More than one row, or none, falls through to the matching
        // error below.
        if (envs != null && envs.size() == 1) {
            return envs.get(0);
        } else if (envs != null && envs.size() > 1) {
            throw new DaoException(Message.PROMSG_DAO_MULTOBJECTEXIST.getCode(),
                    Message.PROMSG_DAO_MULTOBJECTEXIST, "environment", name);
        } else {
            throw new DaoException(Message.PROMSG_DAO_OBJECTNEXIST.getCode(),
                    Message.PROMSG_DAO_OBJECTNEXIST, "environment", name);
        }
    }

    @Override
    public PROAuthenticationEnvironment getEnvByDomain(String domainName) throws DaoException {
        // This lookup uses linkedDomain and ignores case, so "Example.ORG" and "example.org" match
        // the same environment.
        final TypedQuery<PROAuthenticationEnvironment> query = em.createQuery(
                "FROM " + type.getSimpleName() + " e " +
                        "WHERE lower(e.linkedDomain) = lower(:domainName)",
                PROAuthenticationEnvironment.class);
        query.setParameter("domainName", domainName);

        final List<PROAuthenticationEnvironment> envs = query.getResultList();
        if (envs == null || envs.isEmpty()) {
            throw new DaoException(Message.PROMSG_DAO_OBJECTNEXIST.getCode(),
                    Message.PROMSG_DAO_OBJECTNEXIST, "environment with domain", domainName);
        } else if (envs.size() > 1) {
            throw new DaoException(Message.PROMSG_DAO_MULTOBJECTEXIST.getCode(),
                    Message.PROMSG_DAO_MULTOBJECTEXIST, "environment with domain", domainName);
        }

        // Both failing cases have already thrown, so the list holds exactly one element here and
        // getOnlyElement cannot fail.
        return Iterables.getOnlyElement(envs);
    }

    @Override
    public int markAllAsNotDefault() {
        // This bulk JPQL update sets isDefault to false on every row and returns how many rows
        // changed. Bulk updates skip the persistence context, so environment instances already
        // loaded keep their old flag until they are reloaded.
        final Query query = em.createQuery("update " + type.getSimpleName() + " set isDefault = :isDefault");
        query.setParameter("isDefault", false);
        return query.executeUpdate();
    }
}
