/*
 * Declares the application-wide settings operations: authentication data, timeouts, job retention,
 * customization, tunnel and IP range entries, queue priority, worker profiles, broker and profile
 * strings, and ARMI connection settings. Methods report failure through DaoException,
 * ServiceException or UserException, except getArmiConfig, which declares Exception.
 */
package com.ixvovex.pro.service.config;

import com.ixvovex.armi.IConfig;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.configuration.CustomizationConfig;
import com.ixvovex.pro.armi.configuration.IPRangeConfig;
import com.ixvovex.pro.armi.configuration.TunnelConfig;
import com.ixvovex.pro.authentication.data.AuthData;
import com.ixvovex.pro.data.entities.SessionResource;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;

import java.util.List;
import java.util.Optional;

public interface ConfigurationService {
    AuthData getAuthData() throws ServiceException;

    void updateAuthData(AuthData authData) throws ServiceException;

    long getTicketExpiration() throws ServiceException;

    int getSeatReservationTimeout() throws DaoException;

    int getArmiConnectionTimeout() throws ServiceException;

    int getJobRetentionTime() throws ServiceException;

    /**
     * String form of the retention time; updateJobRetentionTime also takes a String, whereas
     * getJobRetentionTime returns an int.
     */
    String getJobRetentionTimeString() throws ServiceException;

    void updateJobRetentionTime(String retentionTime) throws ServiceException;

    CustomizationConfig getCustomizationConfig() throws ServiceException;

    void saveCustomizationConfig(CustomizationConfig customizationConfig) throws ServiceException;

    List<TunnelConfig> getTunnelConfigs() throws ServiceException;

    /**
     * Tunnel entries are created and updated from a whole TunnelConfig but deleted by a long id.
     */
    void updateTunnelConfig(TunnelConfig config) throws ServiceException;

    void createTunnelConfig(TunnelConfig config) throws ServiceException;

    void deleteTunnelConfig(long id) throws ServiceException;

    List<IPRangeConfig> getIPRangeConfigs() throws ServiceException;

    /**
     * IP range entries can be created and deleted here but have no update method.
     */
    void createIPRangeConfig(IPRangeConfig ipConfig) throws ServiceException;

    void deleteIPRangeConfig(long id) throws ServiceException;

    int getDefaultQueuePriority() throws ServiceException;

    /**
     * Takes the priority as a String although getDefaultQueuePriority returns an int.
     */
    void updateDefaultQueuePriority(String priority) throws ServiceException;

    /**
     * Returns a SessionResource directly, while getWorkerProfile below signals a missing profile
     * with an empty Optional.
     */
    SessionResource getWorkerProfileOrDefault(String name) throws DaoException;

    Optional<SessionResource> getWorkerProfile(String name) throws  DaoException;

    int getFileRetrieverBlockSize() throws ServiceException;

    String getStorageWorkspace() throws ServiceException;

    String getBrokerUrl() throws UserException;

    String getBrokerUsername() throws UserException;

    String getBrokerPassword() throws UserException;

    String getClientProfile() throws UserException;

    String getProProfile() throws UserException;

    String getClusterInstanceKey() throws ServiceException;

    String getInternalURI() throws ServiceException;

    String getLicenseEndpoint() throws ServiceException;

    /**
     * Declares plain Exception, so callers must catch or rethrow any checked exception.
     */
    IConfig getArmiConfig() throws Exception;

    List<ListenConfig> getListenConfigs() throws UserException;

    public List<SessionResource> getWorkerProfiles() throws DaoException;

    String getWebUri() throws ServiceException;
}
