/*
 * Configuration parameter objects with lookup by name and bulk deletion by id; the DAO also
 * implements RefreshableCache.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterObject;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.job.runner.cache.RefreshableCache;

import java.util.List;

public interface IConfigurationParameterObjectDao extends IGenericDao<ConfigurationParameterObject>, RefreshableCache {

    ConfigurationParameterObject getByName(String name) throws DaoException;

    /**
     * Takes a list of ids and returns nothing.
     */
    void deleteAll(List<Long> notXmlParamIds);
}
