package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;
import java.util.Map;

/**
 * Base contract shared by the entity DAOs; extending interfaces add entity-specific queries.
 */
public interface IGenericDao<T> {
    /**
     * Returns the number of all items.
     * <p>
     * A map of filters and values can be provided for selecting a subset of
     * the items.
     * In order to omit filtering, use Map::of.
     *
     * @param params an optional map of filters and values
     * @return the number of items matching the filters
     */
    long countAll(Map<String, Object> params);

    /**
     * Returns all items.
     *
     * @return a list of items in no specific order
     */
    List<T> getAll();

    /**
     * Creates a new item in the database.
     *
     * @param data the item to create
     * @return the item that was actually created, e.g. with assigned id
     * @throws DaoException if anything goes wrong
     */
    T create(T data) throws DaoException;

    /**
     * Deletes an item by an id, which can be either single or an idclass.
     *
     * @param id the single or idclass value of the id
     */
    void delete(Object id);

    /**
     * Finds an item by an id, which can be either single or an idclass.
     *
     * @param id the single or idclass value of the id
     */
    T find(Object id) throws DaoException;

    /**
     * Updates the given item in the database.
     *
     * @param data the item to update
     * @return the item that was actually updated
     */
    T update(T data);

}
