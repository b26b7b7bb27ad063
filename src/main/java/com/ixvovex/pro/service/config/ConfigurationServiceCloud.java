/*
 * Supplies settings for the cloud deployment. Broker, backend and license server details come from
 * environment variables. Public URLs are built from the DNS name of the current execution context,
 * and the Armi node is read from the web config JSON file on disk. Worker profiles are scoped to
 * the current account, falling back from the requested name to a profile named Default and then to
 * the account's first profile.
 */
package com.ixvovex.pro.service.config;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.common.config.ConfigurationParameterJsonAdapter;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.entities.SessionResource;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterNames;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterObject;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;

import jakarta.inject.Inject;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Registered only when the CLOUD Spring profile is active.
 */
@Component
@Profile("CLOUD")
public class ConfigurationServiceCloud extends ConfigurationServiceAbstract {

    @Inject
    private DirectoryStructureService directoryStructureService;

    @Override
    public String getClientProfile() throws ServiceException {
        return getLicenseProfile("Client");
    }

    @Override
    public String getProProfile() throws ServiceException {
        return getLicenseProfile("ProLicense");
    }

    @Override
    public String getInternalURI() throws ServiceException {
        return EnvironmentVariables.BACKEND_URI.get();
    }

    @Override
    public String getLicenseEndpoint() throws ServiceException {
        return "wss://" + ExecutionContextManager.getContext().getDnsName() + WS_PROXY_LICENSE_CONTEXT;
    }

    @Override
    protected ConfigurationParameterObject getArmiConfigObject() throws Exception {
        // read back the web config file as it is
        String config = FileUtils.readFileToString(new File(directoryStructureService.getWebConfigFilePath()));
        // The whole file is parsed as JSON on every call, and only its SERVER/ARMI subtree is
        // returned.
        ConfigurationParameterObject root = ConfigurationParameterJsonAdapter.fromJson(config);
        return root.getChild(ConfigurationParameterNames.SERVER).getChild(ConfigurationParameterNames.ARMI);
    }

    @Override
    public List<ListenConfig> getListenConfigs() throws ServiceException {
        return Collections.singletonList(
                new ListenConfig("tcp://:19340", "")
        );
    }

    @Override
    public String getWebUri() throws ServiceException {
        // HTTPS address on the same host name that getLicenseEndpoint uses.
        return "https://" + ExecutionContextManager.getContext().getDnsName();
    }

    @Override
    public String getBrokerUrl() throws UserException {
        return EnvironmentVariables.BROKER_URI.get();
    }

    @Override
    public String getBrokerUsername() throws UserException {
        return EnvironmentVariables.BROKER_USERNAME.get();
    }

    @Override
    public String getBrokerPassword() throws UserException {
        return EnvironmentVariables.BROKER_PASSWORD.get();
    }

    private String getLicenseProfile(String name) {
        // A license server URI value u with name Client yields "u,Client"; getProProfile gives
        // "u,ProLicense".
        return EnvironmentVariables.LICENSE_SERVER_URI.get() + "," + name;
    }

    @Override
    public List<SessionResource> getWorkerProfiles() {
        // Lists every session resource of the current account.
        return sessionResourceDaoPro.findByAccount(ExecutionContextManager.getContext().getAccountId());
    }

    @Override
    public SessionResource getWorkerProfileOrDefault(String profileName) throws DaoException {
        // Lookup order is the requested name, then the profile named Default, then the first
        // element of getWorkerProfiles.
        Optional<SessionResource> profile = getWorkerProfile(profileName);
        logger.info("getWorkerProfileOrDefault: it is requesting {}", profileName);

        if (profile.isPresent()) {
            logger.info("getWorkerProfileOrDefault: requested {} is present", profileName);
            return profile.get();
        }
        // look for "Default" profile, if not found, return the first profile in the list
        logger.info("getWorkerProfileOrDefault did not find {}", profileName);

        try {
            Optional<SessionResource> defaultProfile = getWorkerProfile("Default");
            logger.info("After: getWorkerProfile DEFAULT_WORKER_PROFILE");

            if (defaultProfile.isPresent()) {
                logger.info("After: getWorkerProfile found DEFAULT_WORKER_PROFILE; will return it");
                return defaultProfile.get();
            }

            // getWorkerProfiles is queried twice here, once for the log line and once for the
            // returned profile.
            logger.info("getWorkerProfileOrDefault: NOT found Default profile, returning {}", getWorkerProfiles().get(0).getName());
            return getWorkerProfiles().get(0);

        }  catch (DaoException ex) {
            // If looking up Default throws DaoException, this falls back to the account's first
            // profile as well.
            logger.info("getWorkerProfileOrDefault: EXCEPTION, returning {}", getWorkerProfiles().get(0).getName());
            return getWorkerProfiles().get(0);
        }
    }
}
