package com.ixvovex.pro.job.runner.cache;

/**
 * A bean holding cached data that can be reloaded after a change.
 */
public interface RefreshableCache {

	/**
	 * Drops the cached data of the account with this DNS name, so it is read again on next use.
	 */
	void refreshCache(String dnsName);
}
