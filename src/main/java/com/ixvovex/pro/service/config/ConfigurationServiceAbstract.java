/*
 * Reads and writes service settings kept in a tree of configuration parameter objects rooted at
 * the BASE node, and maps them to plain data objects such as AuthData, CustomizationConfig,
 * TunnelConfig and IPRangeConfig. Reads go through ConfigurationParameterService with a path of
 * parameter names, from BASE down to the wanted value or subtree. Most writes work differently:
 * they load the whole BASE tree from the DAO, edit one descendant in place and pass the root back
 * to update. Tunnels and IP ranges are list nodes. New entries are named from the current child
 * count, and an entry is deleted together with all its descendants. DAO failures become
 * ServiceException, and subclasses supply the node that holds the Armi configuration.
 */
package com.ixvovex.pro.service.config;

import com.ixvovex.armi.IConfig;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.configuration.CustomizationConfig;
import com.ixvovex.pro.armi.configuration.IPRangeConfig;
import com.ixvovex.pro.armi.configuration.TunnelConfig;
import com.ixvovex.pro.authentication.data.AuthData;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.dao.IConfigurationParameterObjectDao;
import com.ixvovex.pro.data.dao.SessionResourceDao;
import com.ixvovex.pro.data.entities.SessionResource;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterList;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterNames;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterObject;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;

import jakarta.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Base for deployment-specific services. Subclasses such as the CLOUD one supply
 * getArmiConfigObject and the settings that are not read from the parameter tree here.
 */
@Component
public abstract class ConfigurationServiceAbstract extends LifecycleBeanWithMessageSupport implements ConfigurationService {

    /**
     * Path that a subclass appends to a host name to build the license endpoint, as
     * ConfigurationServiceCloud does in getLicenseEndpoint.
     */
    static final String WS_PROXY_LICENSE_CONTEXT = "/ws-proxy/license";

    /**
     * Used by the write paths. It loads nodes by name or id, saves them with update, and deletes
     * them by a list of ids.
     */
    @Inject
    IConfigurationParameterObjectDao configObjectDao;
    /**
     * Used by the read paths. It resolves a chain of parameter names to a single int or string
     * value, or to a subtree node.
     */
    @Inject
    ConfigurationParameterService configurationParameterService;
    /**
     * Holds session resources, or worker profiles, keyed by account. Subclasses read it too.
     */
    @Inject
    SessionResourceDao sessionResourceDaoPro;

    /**
     * Fallback token size of 49152 (48 * 1024). It is used when the service account node is
     * missing or its token size value is an empty string.
     */
    private static final int DEFAULT_AD_TOKEN_SIZE = 48 * 1024;

    @Override
    public AuthData getAuthData() throws ServiceException {
        try {
            AuthData authData = new AuthData();
            // When there is no service account node, the result has only the default token size;
            // domain, username and password stay unset.
            ConfigurationParameterObject serviceAccount = configurationParameterService.getConfigurationParameter(
                    ConfigurationParameterNames.BASE,
                    ConfigurationParameterNames.AUTHENTICATION,
                    ConfigurationParameterNames.SERVICE_ACCOUNT);

            if (serviceAccount != null) {
                authData.setDomain(serviceAccount.getStringValue(ConfigurationParameterNames.AD_DOMAIN));
                authData.setUsername(serviceAccount.getStringValue(ConfigurationParameterNames.AD_USERNAME));
                authData.setPassword(serviceAccount.getStringValue(ConfigurationParameterNames.AD_PASSWORD));

                // An empty value selects the default. Any other text is parsed as an int, so
                // "65536" gives 65536. A non-numeric value throws NumberFormatException, which the
                // DaoException handler below does not catch.
                String tokenSize = serviceAccount.getStringValue(ConfigurationParameterNames.AD_TOKEN_SIZE);
                authData.setTokenSize(tokenSize.isEmpty() ? DEFAULT_AD_TOKEN_SIZE : Integer.parseInt(tokenSize));
            } else {
                authData.setTokenSize(DEFAULT_AD_TOKEN_SIZE);
            }

            return authData;
        } catch (DaoException ex) {
            // The DAO failure is converted and rethrown as ServiceException, so callers see one
            // exception type.
            throw createServiceException(ex);
        }
    }

    @Override
    public void updateAuthData(AuthData authData) throws ServiceException {

        try {
            // The whole BASE tree is loaded so the edited service account node can be saved by
            // passing the root to update.
            ConfigurationParameterObject parameters = configObjectDao.getByName(ConfigurationParameterNames.BASE.getName());
            ConfigurationParameterObject serviceAccount = parameters.getChild(ConfigurationParameterNames.AUTHENTICATION).getChild(ConfigurationParameterNames.SERVICE_ACCOUNT);

            // Only domain, username and password are written here; the stored token size stays as
            // it is.
            serviceAccount.setParameterValue(ConfigurationParameterNames.AD_DOMAIN, authData.getDomain());
            serviceAccount.setParameterValue(ConfigurationParameterNames.AD_USERNAME, authData.getUsername());
            serviceAccount.setParameterValue(ConfigurationParameterNames.AD_PASSWORD, authData.getPassword());

            configObjectDao.update(parameters);
        } catch (DaoException ex) {
            wrapDaoException(ex);
        }
    }

    @Override
    public long getTicketExpiration() throws ServiceException {
        try {
            int ticketTimeout = configurationParameterService.getConfigIntValue(
                    ConfigurationParameterNames.BASE,
                    ConfigurationParameterNames.AUTHENTICATION,
                    ConfigurationParameterNames.TICKET_EXPIRATION_TIME);
            // The stored value is in seconds, so a value of 3600 yields the current time plus
            // 3,600,000 ms.
            return System.currentTimeMillis() + ticketTimeout * 1000; // convert to milliseconds
        } catch (DaoException ex) {
            throw createServiceException(ex);
        }
    }

    @Override
    public Optional<SessionResource> getWorkerProfile(String profileName) throws DaoException {
        // The lookup uses the account id of the current execution context together with the
        // profile name. It yields an empty Optional when nothing matches.
        return sessionResourceDaoPro.findByAccountAndName(ExecutionContextManager.getContext().getAccountId(), profileName);
    }

    @Override
    public int getSeatReservationTimeout() throws DaoException {
        // Unlike most getters here, this one passes DaoException to the caller unchanged.
        return configurationParameterService.getConfigIntValue(
                ConfigurationParameterNames.BASE,
                ConfigurationParameterNames.PUBLISHING,
                ConfigurationParameterNames.LICENSE_PROFILES,
                ConfigurationParameterNames.SEAT_RESERVATION_TIMEOUT);
    }

    @Override
    public int getArmiConnectionTimeout() throws ServiceException {
        try {
            return configurationParameterService.getConfigIntValue(ConfigurationParameterNames.BASE, ConfigurationParameterNames.SERVER, ConfigurationParameterNames.ARMI,
                    ConfigurationParameterNames.CONNECT_TIMEOUT);
        } catch (DaoException ex) {
            throw createServiceException(ex);
        }
    }

    @Override
    public int getJobRetentionTime() throws ServiceException {
        // Parses the stored string form. A non-numeric value surfaces as NumberFormatException
        // rather than ServiceException.
        return Integer.parseInt(getJobRetentionTimeString());
    }

    @Override
    public String getJobRetentionTimeString() throws ServiceException {
        try {
            return configurationParameterService.getConfigStringValue(ConfigurationParameterNames.BASE,
                    ConfigurationParameterNames.SESSION,
                    ConfigurationParameterNames.JOB_RETENTION_IN_DAYS);

        } catch (DaoException ex) {
            throw createServiceException(ex);
        }
    }

    @Override
    public void updateJobRetentionTime(String newValue) throws ServiceException {
        try {
            // The new string is stored exactly as given. getJobRetentionTime parses it as an int
            // only when it reads it.
            ConfigurationParameterObject parameters = configObjectDao.getByName(ConfigurationParameterNames.BASE.getName());
            ConfigurationParameterObject session = parameters.getChild(ConfigurationParameterNames.SESSION);
            session.setParameterValue(ConfigurationParameterNames.JOB_RETENTION_IN_DAYS, newValue);
            configObjectDao.update(parameters);
        } catch (DaoException ex) {
            wrapDaoException(ex);
        }
    }

    @Override
    public CustomizationConfig getCustomizationConfig() throws ServiceException {
        try {
            // Four string values are copied out of the portal customization node. The PAGE_IMAGE
            // value is placed in rightLogo.
            ConfigurationParameterObject portalCustomization = configurationParameterService.getConfigurationParameter(ConfigurationParameterNames.BASE,
                    ConfigurationParameterNames.PORTAL_CUSTOMIZATION);

            CustomizationConfig customizationConfig = new CustomizationConfig();
            customizationConfig.loginImage = portalCustomization.getStringValue(ConfigurationParameterNames.LOGIN_IMAGE);
            customizationConfig.rightLogo = portalCustomization.getStringValue(ConfigurationParameterNames.PAGE_IMAGE);
            customizationConfig.contactDetails = portalCustomization.getStringValue(ConfigurationParameterNames.CONTACT_DETAILS);
            customizationConfig.contactTitle = portalCustomization.getStringValue(ConfigurationParameterNames.CONTACT_TITLE);

            return customizationConfig;

        } catch (DaoException ex) {
            throw createServiceException(ex);
        }
    }

    @Override
    public void saveCustomizationConfig(CustomizationConfig newConfig) throws ServiceException {
        try {
            ConfigurationParameterObject parameters = configObjectDao.getByName(ConfigurationParameterNames.BASE.getName());
            ConfigurationParameterObject config = parameters.getChild(ConfigurationParameterNames.PORTAL_CUSTOMIZATION);

            // These are the same four keys that getCustomizationConfig reads, so a read-edit-save
            // round trip keeps rightLogo stored under PAGE_IMAGE.
            config.setParameterValue(ConfigurationParameterNames.LOGIN_IMAGE, newConfig.loginImage);
            config.setParameterValue(ConfigurationParameterNames.PAGE_IMAGE, newConfig.rightLogo);
            config.setParameterValue(ConfigurationParameterNames.CONTACT_DETAILS, newConfig.contactDetails);
            config.setParameterValue(ConfigurationParameterNames.CONTACT_TITLE, newConfig.contactTitle);

            configObjectDao.update(parameters);
        } catch (DaoException ex) {
            wrapDaoException(ex);
        }
    }

    @Override
    public List<TunnelConfig> getTunnelConfigs() throws ServiceException {
        try {
            // Each child of the TUNNELS node is one tunnel. Its id is carried in TunnelConfig.id
            // so that updateTunnelConfig and deleteTunnelConfig can find that node later.
            List<ConfigurationParameterObject> tunnels = configurationParameterService.getConfigurationParameter(ConfigurationParameterNames.BASE,
                    ConfigurationParameterNames.SERVER,
                    ConfigurationParameterNames.WEB_SOCKETS_PROXY,
                    ConfigurationParameterNames.TUNNELS)
                    .getChildren();

            return tunnels.stream().map(t -> {
                TunnelConfig tunnel = new TunnelConfig();
                tunnel.id = t.getId();
                tunnel.context = t.getStringValue(ConfigurationParameterNames.CONTEXT);
                tunnel.socketAddress = t.getStringValue(ConfigurationParameterNames.SOCKET_ADDRESS);
                tunnel.userGroups = t.getStringValue(ConfigurationParameterNames.USER_GROUPS);
                return tunnel;
            }).collect(Collectors.toList());

        } catch (DaoException ex) {
            throw createServiceException(ex);
        }
    }

    @Override
    public void updateTunnelConfig(TunnelConfig config) throws ServiceException {
        try {
            // Only this tunnel node is loaded by id and passed to update, not the BASE tree as in
            // the other writes.
            ConfigurationParameterObject tunnel = configObjectDao.find(config.id);
            tunnel.setParameterValue(ConfigurationParameterNames.CONTEXT, config.context);
            tunnel.setParameterValue(ConfigurationParameterNames.SOCKET_ADDRESS, config.socketAddress);
            tunnel.setParameterValue(ConfigurationParameterNames.USER_GROUPS, config.userGroups);
            configObjectDao.update(tunnel);
        } catch (DaoException ex) {
            wrapDaoException(ex);
        }
    }

    @Override
    public void createTunnelConfig(TunnelConfig config) throws ServiceException {
        try {
            ConfigurationParameterObject tunnels = configurationParameterService.getConfigurationParameter(ConfigurationParameterNames.BASE,
                    ConfigurationParameterNames.SERVER,
                    ConfigurationParameterNames.WEB_SOCKETS_PROXY,
                    ConfigurationParameterNames.TUNNELS);

            // The new node's name is TUNNELS with the current child count as suffix. With 3
            // existing tunnels, 3 is passed to withSuffix.
            ConfigurationParameterObject tunnel = new ConfigurationParameterList(ConfigurationParameterNames.TUNNELS.withSuffix(tunnels.getChildren().size()));
            tunnel.setParameterValue(ConfigurationParameterNames.CONTEXT, config.context);
            tunnel.setParameterValue(ConfigurationParameterNames.SOCKET_ADDRESS, config.socketAddress);
            tunnel.setParameterValue(ConfigurationParameterNames.USER_GROUPS, config.userGroups);
            // Setting the parent before update links the new node into the TUNNELS list.
            tunnel.setParent(tunnels);

            configObjectDao.update(tunnel);
        } catch (DaoException ex) {
            wrapDaoException(ex);
        }
    }

    @Override
    public void deleteTunnelConfig(long id) throws ServiceException {
        try {
            // Removes the tunnel node together with every descendant of it.
            deleteRecursive(id);
        } catch (DaoException ex) {
            wrapDaoException(ex);
        }
    }

    //
    //  IP range configuration
    //
    @Override
    public List<IPRangeConfig> getIPRangeConfigs() throws ServiceException {
        try {
            // Same child-to-DTO mapping as getTunnelConfigs, but it reads the IP_RANGES list
            // directly under SERVER.
            List<ConfigurationParameterObject> ipRanges = configurationParameterService.getConfigurationParameter(ConfigurationParameterNames.BASE,
                    ConfigurationParameterNames.SERVER,
                    ConfigurationParameterNames.IP_RANGES)
                    .getChildren();

            return ipRanges.stream().map(t -> {
                IPRangeConfig ipRange = new IPRangeConfig();
                ipRange.id = t.getId();
                ipRange.ipRange = t.getStringValue(ConfigurationParameterNames.IP_RANGE);
                ipRange.ipRangeDescription = t.getStringValue(ConfigurationParameterNames.IP_RANGE_DESCRIPTION);
                ipRange.ipRangeUser = t.getStringValue(ConfigurationParameterNames.IP_RANGE_USER);
                // The stored timestamp is epoch milliseconds as text, and parseTimestamp turns it
                // into a readable string for the DTO.
                ipRange.ipRangeTimestamp = parseTimestamp(t.getStringValue(ConfigurationParameterNames.IP_RANGE_TIMESTAMP));
                return ipRange;
            }).collect(Collectors.toList());

        } catch (DaoException ex) {
            throw createServiceException(ex);
        }
    }

    /**
     * Empty text is returned unchanged. Other text is read as epoch milliseconds and formatted as
     * year-month-day hour:minute:second in the JVM default time zone. Text that is not a long is
     * logged and returned as it was.
     */
    private String parseTimestamp(String timestampString) {
        try {
            if (timestampString.isEmpty()) {
                return timestampString;
            }
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe
            // and must not be shared across concurrent calls.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long timestamp = Long.parseLong(timestampString);
            return df.format(new Date(timestamp));
        } catch (NumberFormatException e) {
            logger.error("Bad timestamp: {} resulted in {}", timestampString, e.getMessage());
            return timestampString;
        }
    }

    @Override
    public void createIPRangeConfig(IPRangeConfig config) throws ServiceException {
        try {
            ConfigurationParameterObject ipRanges = configurationParameterService.getConfigurationParameter(ConfigurationParameterNames.BASE,
                    ConfigurationParameterNames.SERVER,
                    ConfigurationParameterNames.IP_RANGES);

            // Same count-suffix naming as createTunnelConfig. The timestamp is stored as the
            // caller's string and is not converted from a formatted date.
            ConfigurationParameterObject ipRange = new ConfigurationParameterList(ConfigurationParameterNames.IP_RANGES.withSuffix(ipRanges.getChildren().size()));
            ipRange.setParameterValue(ConfigurationParameterNames.IP_RANGE, config.ipRange);
            ipRange.setParameterValue(ConfigurationParameterNames.IP_RANGE_DESCRIPTION, config.ipRangeDescription);
            ipRange.setParameterValue(ConfigurationParameterNames.IP_RANGE_USER, config.ipRangeUser);
            ipRange.setParameterValue(ConfigurationParameterNames.IP_RANGE_TIMESTAMP, config.ipRangeTimestamp);
            ipRange.setParent(ipRanges);

            configObjectDao.update(ipRange);
        } catch (DaoException ex) {
            wrapDaoException(ex);
        }
    }

    @Override
    public void deleteIPRangeConfig(long id) throws ServiceException {
        try {
            // Deletes the range node and all nodes below it.
            deleteRecursive(id);
        } catch (DaoException ex) {
            wrapDaoException(ex);
        }
    }

    //
    //  Utils
    //
    private void deleteRecursive(long id) throws DaoException {
        // Collects the node's own id and every descendant id first, then removes them all with a
        // single deleteAll call.
        ConfigurationParameterObject config = configObjectDao.find(id);
        List<Long> allIds = getChildrenIds(config);
        configObjectDao.deleteAll(allIds);
    }

    /**
     * Pre-order walk: a parent's id comes before its children's ids. For node 5 with children 6
     * and 7, where 7 has child 8, the result is [5, 6, 7, 8].
     */
    private List<Long> getChildrenIds(ConfigurationParameterObject config) {
        List<Long> result = new LinkedList<>();
        result.add(config.getId());
        config.getChildren().forEach(c -> result.addAll(getChildrenIds(c)));
        return result;
    }

    //
    //  Armi config
    //
    @Override
    public IConfig getArmiConfig() throws Exception {
        // The subclass decides where the Armi node is read from, and the helper converts that node
        // into an IConfig.
        return ConfigurationParameterHelper.geArmiConfig(getArmiConfigObject());
    }

    /**
     * Must return the parameter node that holds the Armi settings for this deployment.
     */
    protected abstract ConfigurationParameterObject getArmiConfigObject() throws Exception;

    @Override
    public String getClusterInstanceKey() throws ServiceException {
        try {
            // The key is stored as a string under BASE/AUTHENTICATION.
            return configurationParameterService.getConfigStringValue(ConfigurationParameterNames.BASE, ConfigurationParameterNames.AUTHENTICATION,
                    ConfigurationParameterNames.CLUSTER_INSTANCE_KEY);
        } catch (DaoException ex) {
            throw createServiceException(ex);
        }
    }

    @Override
    public void updateDefaultQueuePriority(String newValue) throws ServiceException {
        try {
            // Writes DEFAULT_LEVEL under SESSION/QUEUE_PRIORITY, the same path that
            // getDefaultQueuePriority reads and parses.
            ConfigurationParameterObject parameters = configObjectDao.getByName(ConfigurationParameterNames.BASE.getName());
            ConfigurationParameterObject queuePriority = parameters.getChild(ConfigurationParameterNames.SESSION).getChild(ConfigurationParameterNames.QUEUE_PRIORITY);
            queuePriority.setParameterValue(ConfigurationParameterNames.DEFAULT_LEVEL, newValue);
            configObjectDao.update(parameters);
        } catch (DaoException ex) {
            wrapDaoException(ex);
        }
    }

    @Override
    public int getDefaultQueuePriority() throws ServiceException {
        try {
            // The value is read as a string and parsed here, so non-numeric text fails with
            // NumberFormatException rather than ServiceException.
            return Integer.parseInt(configurationParameterService.getConfigStringValue(
                    ConfigurationParameterNames.BASE,
                    ConfigurationParameterNames.SESSION,
                    ConfigurationParameterNames.QUEUE_PRIORITY,
                    ConfigurationParameterNames.DEFAULT_LEVEL));
        } catch (DaoException ex) {
            throw createServiceException(ex);
        }
    }

    @Override
    public int getFileRetrieverBlockSize() throws ServiceException {
        try {
            // Block size comes from BASE/SERVER/FILE_RETRIEVER/BUFFER_SIZE as an int.
            return configurationParameterService.getConfigIntValue(
                    ConfigurationParameterNames.BASE,
                    ConfigurationParameterNames.SERVER,
                    ConfigurationParameterNames.FILE_RETRIEVER,
                    ConfigurationParameterNames.BUFFER_SIZE);
        } catch (DaoException e) {
            throw createServiceException(e);
        }
    }

    @Override
    public String getStorageWorkspace() throws ServiceException {
        try {
            return configurationParameterService.getConfigStringValue(
                    ConfigurationParameterNames.BASE,
                    ConfigurationParameterNames.STORAGE,
                    ConfigurationParameterNames.WORKSPACE);
        } catch (DaoException e) {
            throw createServiceException(e);
        }
    }

    /**
     * Fixed lifecycle phase value of 0 reported by this bean.
     */
    public int getPhase() {
        return 0;
    }
}
