/*
 * Adds two category lookups to the generic DAO: all categories sorted by value, and an optional
 * match for a single value key.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.ProjectCategory;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;
import java.util.Optional;

public interface ProjectCategoryDao extends IGenericDao<ProjectCategory> {

    List<ProjectCategory> listAllOrderedByValue();

    Optional<ProjectCategory> findByValue(String categoryMessageKey) throws DaoException;

}
