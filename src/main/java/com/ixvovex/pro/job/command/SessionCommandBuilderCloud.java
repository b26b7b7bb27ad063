package com.ixvovex.pro.job.command;

import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.job.runner.entities.IxvovexSessionAttributes;
import com.ixvovex.pro.service.config.EnvironmentVariables;
import com.ixvovex.pro.service.config.VersionService;
import com.ixvovex.pro.service.publishing.IIxvovexVersionHelper;
import com.azure.core.exception.ResourceNotFoundException;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.security.keyvault.secrets.SecretClient;
import com.azure.security.keyvault.secrets.SecretClientBuilder;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Active only under the CLOUD profile, replacing the base builder, which is active for every other
 * profile.
 */
@Component
@Profile("CLOUD")
public class SessionCommandBuilderCloud extends SessionCommandBuilder {

    /**
     * Built when the class loads, so CACHE_URL is read once; %version% is filled in per call.
     */
    private static final String BOOTSTRAP_SCRIPT_URL_TEMPLATE = EnvironmentVariables.CACHE_URL.get() + "/bootstrap/%version%/IxvovexPROSession-%version%.run";
    private static final String REST_SESSION_PORT = "12003";
    private static final String REGULAR_SESSION_PORT = "12002";
    private final SecretClient secretClient;
    @Inject
    private VersionService versionService;
    @Inject
    private IIxvovexVersionHelper ixvovexVersionHelper;

    /**
     * The secret client is created once, when the bean is constructed; the service principal
     * variables must be present at that point.
     */
    SessionCommandBuilderCloud() {
        String keyVaultUri = EnvironmentVariables.AZURE_KEYVAULT_URL.getOr("https://keyvault.example/");
        ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder().clientId(EnvironmentVariables.AZURE_SERVICE_PRINCIPAL_APP_ID.get())
                .clientSecret(EnvironmentVariables.AZURE_SERVICE_PRINCIPAL_KEY.get()).tenantId(EnvironmentVariables.AZURE_TENANT_ID.get()).build();
        secretClient = new SecretClientBuilder().vaultUrl(keyVaultUri).credential(clientSecretCredential).buildClient();
    }

    /**
     * A missing secret gives an empty string rather than an exception, so sessions can start
     * without a data lake connection string.
     */
    String getDataLakeStorageConnectionString(String accountName) {
        try {
            return secretClient.getSecret(accountName + "-dls-storagecon").getValue();
        } catch (ResourceNotFoundException ex) {
            return "";
        }
    }

    /**
     * Retrieve the session limits for the hard and soft limits on CPU units and memory that should be set for sessions for this project and session type.
     *
     * @param project     The project for which the limits need to be retrieved
     * @param sessionType The session type. Can be WEBUI, REST, or another one.
     * @return The ISessionLimits instance for this project and session type.
     */
    private static ISessionLimits getSessionLimits(PROPublishingProject project, SessionType sessionType) {
        // Every type other than WEBUI and REST, including VERIFY, falls back to the solver limits.
        if (sessionType == SessionType.WEBUI) {
            return new DataSessionLimits(project);
        } else if (sessionType == SessionType.REST) {
            return new RESTSessionLimits();
        } else {
            return new SolverSessionLimits(project);
        }
    }

    /**
     * Returns the port number for the container to start the API on.
     * This is the normal port if it's a normal session or a different one if it's a REST session.
     *
     * @param sessionType The session type.
     * @return A string containing the port number.
     */
    private static String getSessionPort(SessionType sessionType) {
        if (sessionType == SessionType.REST) {
            return REST_SESSION_PORT;
        } else {
            return REGULAR_SESSION_PORT;
        }
    }

    private boolean isDevelopmentCloud() {
        String containerRegistry = EnvironmentVariables.AZURE_CONTAINER_REGISTRY_NAME.get();
        return containerRegistry != null && containerRegistry.equals("acraimmsdev");
    }

    @Override
    public Map<String, String> buildAttributes(PROPublishingProject project, SessionType sessionType) throws ServiceException {
        // Starts from the base attributes (runtime, architecture, version) and adds the cloud-only
        // entries.
        Map<String, String> result = new HashMap<>(super.buildAttributes(project, sessionType));

        PROPublishingIxvovex ixvovex = project.getIxvovexVersion();
        // Image tag is the IXVOVEX version, with "-clientRuntime" appended only when the client
        // runtime is not empty; getClientRuntime must not be null.
        result.put(IxvovexSessionAttributes.DOCKER_IMAGE.name(), "private/ixvovex:" + ixvovexVersionHelper.getIxvovexVersion(ixvovex) +
                (ixvovex.getClientRuntime().isEmpty() ? "" : "-" + ixvovex.getClientRuntime()));
        result.put(IxvovexSessionAttributes.DOCKER_PORT.name(), getSessionPort(sessionType));
        result.put(IxvovexSessionAttributes.BOOTSTRAP_SCRIPT_URL.name(), getBoostrapScriptUri(ixvovex.getClientRuntime()));
        result.put(IxvovexSessionAttributes.RUNNING_IN_CLOUD.name(), "true");
        result.put(IxvovexSessionAttributes.IXVOVEX_TELEMETRY_ENDPOINT.name(), EnvironmentVariables.IXVOVEX_TELEMETRY_ENDPOINT.get());
        result.put(IxvovexSessionAttributes.IXVOVEX_TELEMETRY_AUTH_TOKEN.name(), EnvironmentVariables.IXVOVEX_TELEMETRY_AUTH_TOKEN.get());
        // The limits object reads the context on each getter call, so all four values come from
        // the current execution context.
        ISessionLimits limits = getSessionLimits(project, sessionType);
        // Limits are turned into strings with "" + value; zero or negative values pass through
        // unchanged.
        result.put(IxvovexSessionAttributes.CPU_SOFT_LIMIT.name(), "" + limits.getCpuUnits());
        result.put(IxvovexSessionAttributes.CPU_HARD_LIMIT.name(), "" + limits.getHardCpuLimit());
        result.put(IxvovexSessionAttributes.MEMORY_SOFT_LIMIT.name(), "" + limits.getSoftMemoryLimit());
        result.put(IxvovexSessionAttributes.MEMORY_HARD_LIMIT.name(), "" + limits.getHardMemoryLimit());
        // Looked up per call by account name, which costs one key vault request each time
        // attributes are built.
        result.put(IxvovexSessionAttributes.DLS_CONNECTION_STRING.name(), getDataLakeStorageConnectionString(ExecutionContextManager.getContext().getAccountName()));
        result.put(IxvovexSessionAttributes.IXVOVEX_WEBSERVER_INIT_TIMEOUT_SEC.name(), "120");

        return result;
    }

    private String getBoostrapScriptUri(String clientRuntime) {
        // replaceAll reads its first argument as a regex; "%version%" has no special characters,
        // so every occurrence is replaced literally.
        return BOOTSTRAP_SCRIPT_URL_TEMPLATE.replaceAll("%version%", versionService.getProSuiteVersion());
    }
}
