/*
 * Defines the configuration operations that Armi2ConfigurationService delegates to: AD settings,
 * job retention, customization, tunnels, IP ranges, worker and client profiles, the instance name
 * and queue priorities. Most methods take no ticket; only saveIPRangeConfig and
 * getTunnelDestination receive one. ConfigurationManagerAzure, a Spring bean active under the
 * AZURE profile, replaces getInstance.
 */
package com.ixvovex.pro.configuration;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.configuration.AdSettings;
import com.ixvovex.pro.armi.configuration.CustomizationConfig;
import com.ixvovex.pro.armi.configuration.IPRangeConfig;
import com.ixvovex.pro.armi.configuration.QueuePriority;
import com.ixvovex.pro.armi.configuration.TunnelConfig;
import com.ixvovex.pro.armi.configuration.UpdatedCustomizationConfig;
import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.exceptions.ServiceException;

import java.util.List;

public interface ConfigurationManager {

    AdSettings getAdSettings() throws UserException;
    void saveAdSettings(AdSettings adSettings) throws UserException;

    String getJobRetentionTime() throws UserException;
    void saveJobRetentionTime(String newValue) throws UserException;

    CustomizationConfig getCustomizationConfig() throws ServiceException;
    /**
     * Unlike most members, this may also fail with TimeOutException, as
     * retrieveLoginPageBackground may.
     */
    void saveCustomizationConfig(UpdatedCustomizationConfig newConfig) throws UserException, TimeOutException;

    List<TunnelConfig> getAllTunnelConfigs() throws ServiceException;
    void saveTunnelConfig(TunnelConfig tunnelConfig) throws ServiceException;
    void deleteTunnelConfig(long id) throws ServiceException;
    TunnelConfig getTunnelConfig(long id) throws ServiceException;

    List<IPRangeConfig> getAllIPRangeConfigs() throws ServiceException;
    void saveIPRangeConfig(PROTicket ticket, IPRangeConfig ipRangeConfig, String clientIP) throws ServiceException;
    /**
     * Deletion takes the client IP but no ticket, while saving takes both.
     */
    void deleteIPRangeConfig(long id, String clientIP) throws ServiceException;
    IPRangeConfig getIPRangeConfig(long id) throws ServiceException;

    String getTunnelDestination(PROTicket ticket, String context) throws ServiceException;

    List<String> getWorkerProfiles() throws ServiceException;

    IFileRetriever retrieveLoginPageBackground() throws UserException, TimeOutException;

    String getClientProfile() throws UserException;

    /**
     * Declares no checked exception; the Azure implementation returns a fixed string.
     */
    String getInstance();

    // queue priorities
    List<QueuePriority> getAllQueuePriorities();
    QueuePriority getQueuePriority(long id) throws ServiceException;
    void saveQueuePriority(QueuePriority queuePriority) throws ServiceException, ExpectedUserException;
    /**
     * Declares no checked exception, unlike getQueuePriority and saveQueuePriority.
     */
    void deleteQueuePriority(long id);
    int getDefaultQueuePriority() throws ServiceException;
    /**
     * Takes the value as text, though getDefaultQueuePriority returns an int;
     * ExpectedUserException lets an implementation reject the value.
     */
    void setDefaultQueuePriority(String newValueString) throws ServiceException, ExpectedUserException;
}
