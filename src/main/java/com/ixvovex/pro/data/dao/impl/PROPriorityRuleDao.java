/*
 * Serves read access to priority rules, with the full list kept in a Spring cache. An eviction
 * hook lets callers force the next read to reload the rules from the database.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.dao.IPROPriorityRuleDao;
import com.ixvovex.pro.data.entities.PROPriorityRule;
import com.ixvovex.pro.job.runner.cache.RefreshableCache;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Repository;

@Repository
public class PROPriorityRuleDao extends GenericDao<PROPriorityRule> implements IPROPriorityRuleDao, RefreshableCache
{

    private static final String CACHE_NAME = "PROPriorityRule";

    @InjectLogger
    private Logger logger;

    public PROPriorityRuleDao()
    {
        super(PROPriorityRule.class);
    }

    /**
     * Because getAll takes no arguments, the whole list is held under a single cache entry, and
     * only calls made through the Spring proxy use it.
     */
    @Override
    @Cacheable(value = CACHE_NAME)
    public List<PROPriorityRule> getAll()
    {
        return super.getAll();
    }

    /**
     * Clears every entry of the rule cache, whatever the argument, so the next getAll call queries
     * the database again.
     */
    @Override
    @CacheEvict(value = CACHE_NAME, allEntries = true)
    public void refreshCache(String dnsName)
    {
        logger.debug("Cache evicted");
    }
}
