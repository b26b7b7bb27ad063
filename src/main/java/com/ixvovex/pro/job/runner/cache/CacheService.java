/*
 * Spring component that passes a DNS name to every RefreshableCache bean. In CommonConfig the
 * cache topic listener calls refreshCache with the message body.
 */
package com.ixvovex.pro.job.runner.cache;

import com.ixvovex.pro.common.InjectLogger;

import jakarta.inject.Inject;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Refreshes every RefreshableCache bean of this node.
 */
@Component
public class CacheService {

	/**
	 * Spring injects every bean that implements RefreshableCache.
	 */
	@Inject
	private List<RefreshableCache> caches;

	@InjectLogger
	private Logger logger;

	public void refreshCache(String dnsName) {
		logger.debug("Refreshing {} caches for {}", caches.size(), dnsName);
		// Calls each cache in turn with no catch, so an exception from one cache skips the caches
		// after it.
		for (RefreshableCache cache : caches) {
			cache.refreshCache(dnsName);
		}
	}
}
