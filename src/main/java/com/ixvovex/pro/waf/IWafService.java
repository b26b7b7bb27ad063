package com.ixvovex.pro.waf;

import com.ixvovex.pro.armi.configuration.IPRangeConfig;
import com.ixvovex.pro.exceptions.ServiceException;

import java.util.List;

/**
 * Web application firewall. Contains the rules that determine whether to allow public IP addresses
 * to access the web site.
 */
public interface IWafService {

    /**
     * Adds the IP range.
     *
     * @param config The configuration
     * @param allConfigs the IP ranges stored so far
     * @throws ServiceException if any.
     */
    void addIpRange(final IPRangeConfig config, final List<IPRangeConfig> allConfigs) throws ServiceException;

    /**
     * Deletes the IP range.
     *
     * @param config The configuration
     * @param allConfigs the IP ranges stored so far
     * @throws ServiceException if any.
     */
    void deleteIpRange(final IPRangeConfig config, final List<IPRangeConfig> allConfigs) throws ServiceException;

}
