package com.ixvovex.pro.cache;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * In-memory caches of the DAOs (@Cacheable/@CacheEvict). Other nodes are told to refresh their
 * caches through CACHE_TOPIC; the message body is the DNS name of the changed account.
 */
@Configuration
@EnableCaching
public class CacheConfig {

	public static final String CACHE_TOPIC = "CacheTopic";

	/**
	 * Names as used by ConfigurationParameterObjectDao and PROPriorityRuleDao.
	 */
	@Bean
	public CacheManager cacheManager() {
		// With names given here the manager creates no other caches, so an annotation naming an
		// unlisted cache fails when the method is called. Entries never expire; only eviction
		// removes them.
		return new ConcurrentMapCacheManager("ConfigurationParameter", "PROPriorityRule");
	}
}
