/*
 * Exposes configuration operations as a remote ARMI service and forwards each call to
 * ConfigurationManager through ServiceMethodExecutor. Reads run under the caller's ticket, under a
 * bare DNS name, or as root admin. Every change goes through the private execute helper, which
 * also refreshes the cache for the ticket's DNS name and publishes that name on the cache JMS
 * template. As a Spring SmartLifecycle bean it registers itself with the server under SERVICE_NAME
 * on start and unregisters on stop.
 */
package com.ixvovex.pro.configuration;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.configuration.AdSettings;
import com.ixvovex.pro.armi.configuration.ConfigurationServiceSkeleton;
import com.ixvovex.pro.armi.configuration.CustomizationConfig;
import com.ixvovex.pro.armi.configuration.IPRangeConfig;
import com.ixvovex.pro.armi.configuration.QueuePriority;
import com.ixvovex.pro.armi.configuration.TunnelConfig;
import com.ixvovex.pro.armi.configuration.UpdatedCustomizationConfig;
import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.common.ServiceMethodExecutor;
import com.ixvovex.pro.job.runner.cache.CacheService;

import jakarta.inject.Inject;

import java.util.List;

import org.springframework.context.SmartLifecycle;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Component;

@Component
public class Armi2ConfigurationService extends ConfigurationServiceSkeleton implements SmartLifecycle {
    /**
     * Name under which the service is registered and unregistered, and which labels its event
     * logger; start and stop must use the same value.
     */
    public static final String SERVICE_NAME = "PROConfigurationService";
    private boolean isRunning;
    @Inject
    private IPROServer proServer;
    @Inject
    private ServiceMethodExecutor executor;
    @Inject
    private ConfigurationManager configurationManager;
    /**
     * Template that execute uses to publish the changed DNS name once a save or delete succeeds.
     */
    @Inject
    private JmsTemplate cacheJmsTemplate;
    @Inject
    private CacheService cacheService;
    @Inject
    private ILogEventAppender auditLogger;

    @Override
    public AdSettings GetAdSettings(PROTicket ticket) throws UserException {
        // AD settings are read as root admin, unlike most reads, which run under the plain ticket.
        return executor.executeAsRootAdmin(ticket, configurationManager::getAdSettings);
    }

    @Override
    public void SaveAdSettings(PROTicket ticket, AdSettings adSettings) throws UserException {
        execute(ticket, () -> configurationManager.saveAdSettings(adSettings));
    }

    @Override
    public String GetJobRetentionTime(PROTicket ticket) throws UserException {
        return executor.executeAsRootAdmin(ticket, configurationManager::getJobRetentionTime);
    }

    @Override
    public void SaveJobRetentionTime(PROTicket ticket, String newValue) throws UserException {
        execute(ticket, () -> configurationManager.saveJobRetentionTime(newValue));
    }

    @Override
    public CustomizationConfig GetCustomizationConfig(String dnsName) throws UserException {
        // Takes only a DNS name, not a ticket, so the executor's variant for DNS names runs it.
        return executor.execute(dnsName, configurationManager::getCustomizationConfig);
    }

    @Override
    public void SaveCustomizationConfig(PROTicket ticket, UpdatedCustomizationConfig newConfig) throws UserException {
        execute(ticket, () -> configurationManager.saveCustomizationConfig(newConfig));
    }

    @Override
    public void SaveTunnelConfig(PROTicket ticket, TunnelConfig tunnelConfig) throws UserException {
        execute(ticket, () -> configurationManager.saveTunnelConfig(tunnelConfig));
    }

    @Override
    public void DeleteTunnelConfig(PROTicket ticket, long id) throws UserException {
        execute(ticket, () -> configurationManager.deleteTunnelConfig(id));
    }

    @Override
    public List<IPRangeConfig> GetAllIPRangeConfigs(String dnsName) throws UserException {
        return executor.execute(dnsName, configurationManager::getAllIPRangeConfigs);
    }

    @Override
    public IPRangeConfig GetIPRangeConfig(PROTicket ticket, long id) throws UserException {
        return executor.execute(ticket, () -> configurationManager.getIPRangeConfig(id));
    }

    @Override
    public void SaveIPRangeConfig(PROTicket ticket, IPRangeConfig ipRangeConfig, String clientIP) throws UserException {
        // The ticket is passed on to the manager as well as used by execute, and the client IP
        // goes along with the range.
        execute(ticket, () -> configurationManager.saveIPRangeConfig(ticket, ipRangeConfig, clientIP));
    }

    @Override
    public void DeleteIPRangeConfig(PROTicket ticket, long id, String clientIP) throws UserException {
        execute(ticket, () -> configurationManager.deleteIPRangeConfig(id, clientIP));
    }

    @Override
    public String[] GetWorkerProfiles(PROTicket ticket) throws UserException {
        List<String> workerProfiles = executor.execute(ticket, configurationManager::getWorkerProfiles);
        // Converts the manager's list to the array the remote interface returns; an empty list
        // yields an empty array.
        return workerProfiles.toArray(new String[0]);
    }

    @Override
    public IFileRetriever RetrieveLoginPageBackground(String dnsName) throws UserException {
        return executor.execute(dnsName, configurationManager::retrieveLoginPageBackground);
    }

    @Override
    public String GetClientProfile(PROTicket ticket) throws UserException {
        return executor.execute(ticket, configurationManager::getClientProfile);
    }

    @Override
    public String GetInstance(PROTicket ticket) throws UserException {
        return executor.execute(ticket, configurationManager::getInstance);
    }


    // queue priorities
    @Override
    public List<QueuePriority> GetAllQueuePriorities(PROTicket ticket) throws UserException {
           return executor.execute(ticket, configurationManager::getAllQueuePriorities);
    }
    @Override
    public QueuePriority GetQueuePriority(PROTicket ticket, long id) throws UserException {
        return executor.execute(ticket, () -> configurationManager.getQueuePriority(id));
    }

    @Override
    public void SaveQueuePriority(PROTicket ticket, QueuePriority queuePriority) throws UserException {
        execute(ticket, () -> configurationManager.saveQueuePriority(queuePriority));
    }

    @Override
    public void DeleteQueuePriority(PROTicket ticket, long id) throws UserException {
        execute(ticket, () -> configurationManager.deleteQueuePriority(id));
    }

    @Override
    public int GetDefaultQueuePriority(PROTicket ticket) throws UserException {
        return executor.execute(ticket, configurationManager::getDefaultQueuePriority);
    }

    @Override
    public void SetDefaultQueuePriority(PROTicket ticket, String newValue) throws UserException {
        // The new default arrives as text and is handed to the manager unchanged.
        execute(ticket, () -> configurationManager.setDefaultQueuePriority(newValue));
    }

    @Override
    public TunnelConfig GetTunnelConfig(PROTicket ticket, long id) throws UserException {
        return executor.execute(ticket, () -> configurationManager.getTunnelConfig(id));
    }

    @Override
    public List<TunnelConfig> GetAllTunnelConfigs(String dnsName) throws UserException {
        return executor.execute(dnsName, configurationManager::getAllTunnelConfigs);
    }

    /**
     * Runs under the caller's ticket and passes both the ticket and the context on to the manager.
     */
    public String getTunnelDestination(PROTicket ticket, String context) throws UserException {
        return executor.execute(ticket, () -> configurationManager.getTunnelDestination(ticket, context));
    }

    @Override
    public boolean isAutoStartup() {
        // Lets Spring call start on context refresh without an explicit call.
        return true;
    }

    @Override
    public void stop(Runnable runnable) {
        // Runs stop first, then the callback, which tells Spring that this bean's asynchronous
        // shutdown has finished.
        stop();
        runnable.run();
    }

    @Override
    public void start() {
        // Sets the logger before registering, so it is already in place when the service becomes
        // reachable under SERVICE_NAME.
        setLogger(new StandardEventLogger(SERVICE_NAME, auditLogger));
        proServer.registerArmiService(SERVICE_NAME, this);
        isRunning = true;
    }

    @Override
    public void stop() {
        proServer.unregisterArmiService(SERVICE_NAME, this);
        // Clears the flag after unregistering, so isRunning reports false only once the service is
        // gone.
        isRunning = false;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public int getPhase() {
        // With phase 0, Spring starts this bean after beans in lower phases and stops it before
        // them.
        return 0;
    }

    // runs the change as root admin, then refreshes the local cache and notifies other nodes
    private void execute(PROTicket ticket, ServiceMethodExecutor.ServiceMethod serviceMethod) throws UserException {
        // The whole sequence runs as root admin; if the change throws, the cache is not refreshed
        // and no message is sent.
        executor.executeAsRootAdmin(ticket, () -> {
            serviceMethod.service();
            cacheService.refreshCache(ticket.dnsName);
            // Publishes the DNS name only after the local refresh, so the message goes out once
            // this process's cache already holds the change.
            cacheJmsTemplate.convertAndSend(ticket.dnsName);
        });
    }
}
