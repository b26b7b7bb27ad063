/*
 * Declares one query, isAws, reporting whether AWS mode applies.
 */
package com.ixvovex.pro.service.config;

public interface ProfileConfigService {

    Boolean isAws();
	
}
