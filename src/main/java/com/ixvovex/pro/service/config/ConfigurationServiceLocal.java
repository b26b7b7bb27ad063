/*
 * Resolves server connection and endpoint settings when the CLOUD profile is not active, reading
 * them from the stored configuration parameter tree under BASE/SERVER. Host-specific values such
 * as the internal and web URIs are stored under a parameter name with this host's name as a
 * suffix. initializeService fills in any missing ones with defaults so that getUri can find them.
 * Portal port settings decide between secure and plain schemes for both the license endpoint and
 * the web URI. Most lookups turn a DaoException into a service exception through
 * createServiceException, while getWorkerProfileOrDefault lets it propagate.
 */
package com.ixvovex.pro.service.config;

import com.ixvovex.armi.UserException;
import com.ixvovex.net4j.ssl.SSLOptions;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.entities.SessionResource;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterNames;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterObject;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterUtils;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import static com.ixvovex.pro.common.HostUtils.getThisHostName;
import static com.ixvovex.pro.data.entities.configuration.ConfigurationParameterNames.*;
import static com.ixvovex.pro.data.i18n.MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST;

/**
 * Registered as a bean only when the Spring profile CLOUD is not active.
 */
@Component
@Profile("!CLOUD")
public class ConfigurationServiceLocal extends ConfigurationServiceAbstract {

    /**
     * Runs the read in a new read-only transaction of its own, suspending any transaction the
     * caller has open.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
    public String getBrokerUrl() throws UserException {
        return getStringValue(BASE, SERVER, BROKER_URL);
    }

    /**
     * Local deployments get no broker credentials from here; this getter and getBrokerPassword
     * return an empty string, not null.
     */
    @Override
    public String getBrokerUsername() throws UserException {
        return "";
    }

    @Override
    public String getBrokerPassword() throws UserException {
        return "";
    }

    @Override
    public String getClientProfile() throws UserException {
        // Reads the client profile one level deeper than the server's own profile, under
        // PUBLISHING and LICENSE_PROFILES rather than directly under SERVER.
        return getStringValue(BASE, PUBLISHING, LICENSE_PROFILES, CLIENT_PROFILE);
    }

    @Override
    public String getProProfile() throws UserException {
        return getStringValue(BASE, SERVER, LICENSE_PROFILE);
    }

    /**
     * Shared by the simple getters: it walks the given names as a path through the configuration
     * tree and replaces a DaoException with the exception built by createServiceException.
     */
    private String getStringValue(ConfigurationParameterNames... path) throws UserException {
        try {
            return configurationParameterService.getConfigStringValue(path);
        } catch (DaoException e) {
            throw createServiceException(e);
        }
    }

    @Override
    public String getInternalURI() throws ServiceException {
        return getUri(getThisHostName(), INTERNAL_URI);
    }

    /**
     * Reads the host-specific parameter from BASE/SERVER. A missing or empty value is raised as an
     * object-not-exist DaoException that carries the base parameter name and the hostname, and the
     * catch below converts it like any other lookup failure.
     */
    private String getUri(String hostname, ConfigurationParameterNames param) throws ServiceException {
        try {
            // The hostname is lowercased before it becomes the suffix, so differently cased host
            // names map to the same key; a null hostname throws NullPointerException here.
            String paramName = param.withSuffix(hostname.toLowerCase());
            String result = configurationParameterService
                  .getConfigurationParameter(BASE, SERVER)
                  .getStringValue(paramName);
            if (StringUtils.isEmpty(result)) {
                throw new DaoException(PROMSG_DAO_OBJECTNEXIST.getCode(), PROMSG_DAO_OBJECTNEXIST, param.getName(), hostname);
            }
            return result;
        } catch (DaoException e) {
            throw createServiceException(e);
        }
    }

    @Override
    public String getLicenseEndpoint() throws ServiceException {
        try {
            ConfigurationParameterObject portalPorts = configurationParameterService
                  .getConfigurationParameter(BASE, SERVER, PORTAL_PORTS);
            int port;
            String protocol;
            // HTTPS is chosen only when both an HTTPS port and a PKCS12 keystore file are
            // configured; if either is empty, the plain HTTP port is used.
            boolean isHttps = !portalPorts.getStringValue(HTTPS_PORT).isEmpty()
                  && !portalPorts.getStringValue(PKCS12FILE).isEmpty();
            if (isHttps) {
                // Port text that is not numeric makes parseInt throw NumberFormatException, which
                // the DaoException handler does not catch.
                port = Integer.parseInt(portalPorts.getStringValue(HTTPS_PORT));
                protocol = "wss";
            } else {
                port = Integer.parseInt(portalPorts.getStringValue(HTTP_PORT));
                protocol = "ws";
            }
            String webHost = getUri(getThisHostName(), WEB_URI);
            return protocol + "://" + webHost + ":" + port + "/ws-proxy/license";
        } catch (DaoException e) {
            throw createServiceException(e);
        }
    }

    @Override
    public List<ListenConfig> getListenConfigs() throws UserException {
        try {
            // Keeps every plain listener but only those ssl listeners that name a PKCS12 file, so
            // an ssl entry without a keystore is dropped rather than failing. Each kept entry
            // becomes a ListenConfig whose options are empty for plain URIs and a serialized
            // SSLOptions for ssl ones.
            return configurationParameterService
                  .getConfigurationParameter(BASE, SERVER, LISTEN_PORTS)
                  .getChildren().stream()
                  .filter(listenPort -> !isSSL(listenPort) || !listenPort.getStringValue(PKCS12FILE).isEmpty())
                  .map(listenPort -> {
                      final String uri = listenPort.getStringValue(URI);
                      String options = "";
                      if (isSSL(listenPort)) {
                          // The keystore type is fixed to PKCS12 and the password comes from the
                          // same listener entry; the last two constructor arguments are null.
                          final SSLOptions sslOptions = new SSLOptions(
                                listenPort.getStringValue(PKCS12FILE),
                                "PKCS12",
                                listenPort.getStringValue(KEYSTORE_PASSWORD),
                                null, null);
                          options = sslOptions.serializeToString();
                      }
                      return new ListenConfig(uri, options);
                  })
                  .collect(Collectors.toList());
        } catch (DaoException e) {
            throw createServiceException(e);
        }
    }

    @Override
    public String getWebUri() throws ServiceException {
        try {
            // The host part comes from the current execution context's DNS name, not from the
            // per-host WEB_URI parameter that getLicenseEndpoint uses.
            String dnsName = ExecutionContextManager.getContext().getDnsName();
            ConfigurationParameterObject portalPorts = configurationParameterService
                  .getConfigurationParameter(BASE, SERVER, PORTAL_PORTS);
            final String uri;
            boolean isHttps = !portalPorts.getStringValue(HTTPS_PORT).isEmpty()
                  && !portalPorts.getStringValue(PKCS12FILE).isEmpty();
            if (isHttps) {
                int port = Integer.parseInt(portalPorts.getStringValue(HTTPS_PORT));
                uri = "https://" + dnsName + (port != 443 ? ":" + port : "");
            } else {
                int port = Integer.parseInt(portalPorts.getStringValue(HTTP_PORT));
                uri = "http://" + dnsName + (port != 80 ? ":" + port : "");
            }
            return uri;
        } catch (DaoException e) {
            throw createServiceException(e);
        }
    }

    private static boolean isSSL(ConfigurationParameterObject listenPort) {
        return listenPort.getStringValue(URI).startsWith("ssl");
    }

    @Override
    protected ConfigurationParameterObject getArmiConfigObject() throws Exception {
        try {
            return configurationParameterService.getConfigurationParameter(BASE, SERVER, ARMI);
        } catch (DaoException e) {
            throw createServiceException(e);
        }
    }

    @Override
    protected void initializeService() throws Exception {
        try {
            // Loads the whole BASE object so that changes to its SERVER child are saved by
            // updating that root object.
            ConfigurationParameterObject parameters = configObjectDao.getByName(BASE.getName());
            ConfigurationParameterObject server = parameters.getChild(SERVER);

            // The two updates run as separate statements before they are combined, so each missing
            // value is filled in even when the other already needed a change; a short-circuit ||
            // in one expression would skip the second.
            boolean updateInternalUri = updateInternalUri(server);
            boolean updateWebUri = updateWebUri(server);
            boolean updateServerConfigNeeded = updateInternalUri || updateWebUri;
            if (updateServerConfigNeeded) {
                // Persists only when at least one default was added, then refreshes the cache for
                // this host.
                configObjectDao.update(parameters);
                configObjectDao.refreshCache(getThisHostName());
            }
        } catch (DaoException e) {
            wrapDaoException(e);
        }
    }

    boolean updateWebUri(ConfigurationParameterObject serverConfig) {
        // Defaults the host-specific web URI to the bare hostname, which getLicenseEndpoint later
        // combines with a scheme and port.
        String webUriName = ConfigurationParameterUtils.withThisHostname(ConfigurationParameterNames.WEB_URI);
        String defaultUri = getThisHostName();
        return updateConfig(serverConfig, webUriName, defaultUri);
    }

    boolean updateInternalUri(ConfigurationParameterObject serverConfig) {
        String internalUriName = ConfigurationParameterUtils.withThisHostname(ConfigurationParameterNames.INTERNAL_URI);
        String defaultUri = "tcp://" + getThisHostName() + ":19340";
        return updateConfig(serverConfig, internalUriName, defaultUri);
    }

    /**
     * Puts the given defaultValue in the configObject under parameterName
     * @param config Config object to extend
     * @param parameterName name in the config object to check
     * @param defaultValue to set if does not exist in the configObject
     *
     * @return true if config object needs to be updated
     */
    boolean updateConfig(ConfigurationParameterObject config, String parameterName, String defaultValue) {
        // A null or empty value counts as missing and is overwritten; any non-empty value, even
        // whitespace only, is left as it is.
        String value = config.getStringValue(parameterName);
        if (StringUtils.isEmpty(value)) {
            config.setParameterValue(parameterName, defaultValue);
            return true;
        }
        return false;
    }

    @Override
    public List<SessionResource> getWorkerProfiles() {
        // Keeps only those session resources of the current account that have a parent, in the
        // order the DAO returns them.
        return sessionResourceDaoPro.findByAccount(ExecutionContextManager.getContext().getAccountId()).stream()
                .filter(s -> s.getParent() != null).collect(Collectors.toList());
    }

    @Override
    public SessionResource getWorkerProfileOrDefault(String profileName) throws DaoException {
        Optional<SessionResource> profile = getWorkerProfile(profileName);
        logger.info("getWorkerProfileOrDefault: it is requesting {}", profileName);

        if (profile.isPresent()) {
            logger.info("getWorkerProfileOrDefault: requested {} is present", profileName);

            return profile.get();
        } else {
            // Falls back to the first entry of getWorkerProfiles, which runs twice on this path;
            // if the account has no worker profiles, get(0) throws IndexOutOfBoundsException.
            logger.info("getWorkerProfileOrDefault: NOT found requested profile, returning {}", getWorkerProfiles().get(0).getName() );
            return getWorkerProfiles().get(0);
        }
    }
}
