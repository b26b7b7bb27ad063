/*
 * Exposes the product suite version to other services.
 */
package com.ixvovex.pro.service.config;

public interface VersionService {
    String getProSuiteVersion();
}
