/*
 * Reads project categories: it lists all of them sorted by value without regard to case, and looks
 * one up by value, also ignoring case.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.ProjectCategoryDao;
import com.ixvovex.pro.data.entities.ProjectCategory;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ProjectCategoryDaoImpl extends GenericDao<ProjectCategory> implements ProjectCategoryDao {

    /** {@inheritDoc} */
    @Override
    public List<ProjectCategory> listAllOrderedByValue() {
        // Sorting on lower(value) puts "alpha" before "Beta" regardless of capitals.
        return em.createQuery("FROM " + type.getSimpleName() + " order by lower(value)", type).getResultList();
    }

    @Override
    public Optional<ProjectCategory> findByValue(String value) throws DaoException {
        // Both sides are lowered, so "Finance" finds a stored "finance". The query and the
        // searched value are both passed to the inherited getOptional.
        final TypedQuery<ProjectCategory> query = em.createQuery("FROM " + type.getSimpleName() + " where lower(value) = lower(:value)", type);
        query.setParameter("value", value);
        return getOptional(query, value);
    }

}
