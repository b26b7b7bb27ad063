/*
 * Queries publishing projects, which are identified by a name and a version compared
 * case-insensitively. Existence checks count matching rows. Single lookups pass their typed query
 * and a name/version label to the inherited getSingleResult helper, and one variant also fetches
 * the tags collection in the same query. Other methods select or count projects by their linked
 * publishing record, or by name plus a tag value.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.IPROPublishingProjectDao;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("PROPublishingProjectDao")
public class PROPublishingProjectDao extends GenericDao<PROPublishingProject> implements IPROPublishingProjectDao
{
    @Override
    public boolean exists(String name, String version)
    {
        // Both name and version must match ignoring case; for example, ('App', '1.0A') matches the
        // stored ('app', '1.0a').
        TypedQuery<Long> query = em.createQuery(
                "SELECT COUNT(*) FROM " + type.getSimpleName() + " m WHERE lower(m.name) = lower(:name) AND lower(m.version) = lower(:version)",
                Long.class);
        query.setParameter("name", name);
        query.setParameter("version", version);
        Long number = query.getSingleResult();
        return number > 0;
    }

    @Override
    public boolean exists(String name)
    {
        // Version is not checked, so any version stored under this name makes the result true.
        TypedQuery<Long> query = em.createQuery(
                "SELECT COUNT(*) FROM " + type.getSimpleName() + " m WHERE lower(m.name) = lower(:name)",
                Long.class);
        query.setParameter("name", name);
        Long number = query.getSingleResult();
        return number > 0;
    }

    @Override
    public PROPublishingProject getProject(String name, String version) throws DaoException {
        TypedQuery<PROPublishingProject> query = em.createQuery(
                "FROM " + type.getSimpleName() + " m WHERE lower(m.name) = lower(:name) AND lower(m.version) = lower(:version)",
                type);
        query.setParameter("name", name);
        query.setParameter("version", version);
        // The label joins name and version with a slash; for example, name app and version 1.0
        // give 'app/1.0'.
        return getSingleResult(query, name + "/" + version);
    }

    @Override
    public PROPublishingProject getProjectWithTags(String name, String version) throws DaoException {
        // A LEFT join keeps projects that have no tags, and FETCH fills the tags collection from
        // this same query without a separate lazy load.
        TypedQuery<PROPublishingProject> query = em.createQuery(
                "FROM " + type.getSimpleName() + " m LEFT JOIN FETCH m.tags WHERE lower(m.name) = lower(:name) AND lower(m.version) = lower(:version)",
                type);
        query.setParameter("name", name);
        query.setParameter("version", version);
        return getSingleResult(query, name + "/" + version);
    }

    /**
     * Counts projects that reference this exact ixvovexVersion entity.
     */
    @Override
    public long countAll(PROPublishingIxvovex ixvovexVersion)
    {
        TypedQuery<Long> query = em.createQuery(
                "SELECT COUNT(o) FROM " + type.getSimpleName() + " o WHERE o.ixvovexVersion = :ixvovexVersion",
                Long.class);
        query.setParameter("ixvovexVersion", ixvovexVersion);
        return query.getSingleResult();
    }

    /**
     * Matches on the ixvovexVersion entity, so the argument must be the same persisted row that the
     * projects reference.
     */
    @Override
    public List<PROPublishingProject> getAll(PROPublishingIxvovex ixvovexVersion)
    {
        // An empty list comes back when no project references the given record.
        TypedQuery<PROPublishingProject> query = em.createQuery(
                "FROM " + type.getSimpleName() + " o WHERE o.ixvovexVersion = :ixvovexVersion",
                PROPublishingProject.class);
        query.setParameter("ixvovexVersion", ixvovexVersion);
        return query.getResultList();
    }

    @Override
    public List<PROPublishingProject> findByNameAndTag(String name, String tag)
    {
        // The inner join on tags drops projects that have no tags. A project matches when any of
        // its tag values equals the given tag, ignoring case, and its name also matches.
        TypedQuery<PROPublishingProject> query = em.createQuery(
                "FROM " + type.getSimpleName() + " o join o.tags t WHERE lower(o.name) = lower(:name) and lower(t) = lower(:tag)",
                PROPublishingProject.class);
        query.setParameter("name", name);
        query.setParameter("tag", tag);
        return query.getResultList();
    }
}
