/*
 * Builds Cloud Manager REST URLs by appending fixed path segments, and optional suffixes, to a
 * base URL read from the CLOUD_MANAGER_URL environment variable on each call.
 */
package com.ixvovex.pro.customerdb;

import com.ixvovex.pro.service.config.EnvironmentVariables;

class CloudManagerHelper
{
    private static String getBaseUrl()
    {
        return EnvironmentVariables.CLOUD_MANAGER_URL.get();
    }

    /**
     * The suffix follows "/accounts/" directly, so suffix "42/customerDb" gives base +
     * "/accounts/42/customerDb".
     */
    static String getAccountsUrl(String suffix)
    {
        return getBaseUrl() + "/accounts/" + suffix;
    }

    static String getVpnsUrl()
    {
        return getBaseUrl() + "/vpns/";
    }

    /**
     * The suffix is appended after the trailing slash, so id "abc" gives base + "/vpns/abc". The
     * other suffix overloads below follow the same pattern.
     */
    static String getVpnsUrl(String s)
    {
        return getVpnsUrl() + s;
    }

    static String getNetworksUrl()
    {
        return getBaseUrl() + "/networks/";
    }

    static String getNetworksUrl(String suffix)
    {
        return getNetworksUrl() + suffix;
    }

    static String getCustomerDbUrl()
    {
        return getBaseUrl() + "/customerDbs/";
    }

    static String getCustomerDbUrl(String suffix)
    {
        return getCustomerDbUrl() + suffix;
    }

    static String getCustomerDbMigrationUrl()
    {
        return getBaseUrl() + "/customerDbMigrations/";
    }

    static String getCustomerDbMigrationUrl(String suffix)
    {
        return getCustomerDbMigrationUrl() + suffix;
    }

    static String getVpnDevicesUrl()
    {
        return getBaseUrl() + "/vpn-devices/";
    }

    static String getVpnDevicesUrl(String suffix)
    {
        return getVpnDevicesUrl() + suffix;
    }
}
