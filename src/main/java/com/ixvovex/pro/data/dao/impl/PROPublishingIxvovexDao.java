/*
 * Looks up publishing records by name or by service name, comparing case-insensitively. The JPQL
 * is built over the entity's simple class name from the generic DAO. The existence check counts
 * rows. The single-row lookups pass their typed query and the searched value to the inherited
 * getSingleResult helper. A further query lists records that still lack an object version.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.IPROPublishingIxvovexDao;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("PROPublishingIxvovexDao")
public class PROPublishingIxvovexDao extends GenericDao<PROPublishingIxvovex> implements IPROPublishingIxvovexDao
{
    @Override
    public boolean exists(String name)
    {
        // Both sides are lowercased, so 'Alpha' and 'ALPHA' are the same name, and any count above
        // zero, including 2 or more, yields true.
        TypedQuery<Long> query = em.createQuery(
                "SELECT COUNT(*) FROM " + type.getSimpleName() + " a WHERE lower(a.name) = lower(:name)",
                Long.class);
        query.setParameter("name", name);
        Long number = query.getSingleResult();
        return number > 0;
    }

    @Override
    public PROPublishingIxvovex getByName(String name) throws DaoException {
        // Uses the same case-insensitive comparison as exists, so a name that exists passes this
        // filter.
        TypedQuery<PROPublishingIxvovex> query = em.createQuery(
                "FROM " + type.getSimpleName() + " a WHERE lower(a.name) = lower(:name)",
                PROPublishingIxvovex.class);
        query.setParameter("name", name);
        return getSingleResult(query, name);
    }

    @Override
    public PROPublishingIxvovex getByServiceName(String serviceName) throws DaoException {
        // The parameter is bound as svcname and compared against the serviceName field with both
        // sides lowercased.
        TypedQuery<PROPublishingIxvovex> query = em.createQuery(
                "FROM " + type.getSimpleName() + " a WHERE lower(a.serviceName) = lower(:svcname)",
                PROPublishingIxvovex.class);
        query.setParameter("svcname", serviceName);
        return getSingleResult(query, serviceName);
    }

    @Override
    public List<PROPublishingIxvovex> getAllWithEmptyObjectVersions()
    {
        // Selects records whose objectVersion is null, and returns an empty list when none match.
        TypedQuery<PROPublishingIxvovex> query = em.createQuery(
                "FROM " + type.getSimpleName() + " a WHERE a.objectVersion is null",
                PROPublishingIxvovex.class);

        return query.getResultList();
    }
}
