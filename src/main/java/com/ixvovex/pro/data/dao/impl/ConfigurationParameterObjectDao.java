/*
 * Repository for configuration parameters that finds them by name without regard to case, deletes
 * them in bulk by id, and keeps getByName results in a Spring cache. Results are cached under the
 * ConfigurationParameter cache, keyed by the name argument, and are served from it without a query
 * until refreshCache evicts every entry, whatever dnsName it is given. The constructor hands the
 * entity class to the generic DAO, which supplies the entity manager and type used to build the
 * queries.
 */
package com.ixvovex.pro.data.dao.impl;

import static com.ixvovex.pro.data.i18n.MessageSupport.Message.*;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.dao.IConfigurationParameterObjectDao;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterObject;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.persistence.NoResultException;
import jakarta.persistence.NonUniqueResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Repository;

@Repository
public class ConfigurationParameterObjectDao extends GenericDao<ConfigurationParameterObject> implements IConfigurationParameterObjectDao {

    private static final String CACHE_NAME = "ConfigurationParameter";

    @InjectLogger
    private Logger logger;

    public ConfigurationParameterObjectDao() {
        super(ConfigurationParameterObject.class);
    }

    @Override
    @Cacheable(CACHE_NAME)
    public ConfigurationParameterObject getByName(String name) throws DaoException {
    	logger.debug("Getting ConfigurationParameterObject {}", name);
        try {
            // Both sides are lowercased, so "Timeout" and "timeout" hit the same row, and two rows
            // that differ only by case land in the NonUniqueResultException branch.
            final TypedQuery<ConfigurationParameterObject> query = em.createQuery("FROM " + type.getSimpleName() + " o WHERE lower(o.name) = lower(:name)", type);
            query.setParameter("name", name);
            return query.getSingleResult();
        } catch (NoResultException e) {
            throw new DaoException(PROMSG_DAO_OBJECTNEXIST.getCode(), PROMSG_DAO_OBJECTNEXIST, "ConfigurationParameterObject", name);
        } catch (NonUniqueResultException e) {
        	throw new DaoException(PROMSG_DAO_MULTOBJECTEXIST.getCode(), PROMSG_DAO_MULTOBJECTEXIST, "ConfigurationParameterObject", name);
        } 
    }

    @Override
    public void deleteAll(List<Long> ids) {
        if ((ids != null) && !ids.isEmpty()) {
            // The ids are put into the query text by createStringOfNumbersFrom rather than bound
            // as a parameter, and a null or empty list runs no statement at all.
            final Query query = em.createQuery("DELETE FROM " + type.getSimpleName() + " WHERE id IN " + createStringOfNumbersFrom(ids));
            query.executeUpdate();
        }
    }
    
    /**
     * The body only logs; the eviction of all entries is done by the Spring proxy around this
     * method, so it takes effect only when called through the bean.
     */
    @CacheEvict(value = CACHE_NAME, allEntries = true)
    @Override
    public void refreshCache(String dnsName) {
    	logger.debug("Cache evicted");
    }

}
