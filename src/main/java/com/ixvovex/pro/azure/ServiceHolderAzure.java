/*
 * Builds one Azure Resource Manager client, used only when the "AZURE" profile is active, from
 * credentials read out of environment variables, and hands it out through get(). At class load,
 * the static block logs the subscription, app and tenant id values, but only the name of the key.
 * The instance fields are initialized in declaration order when the bean is constructed. The
 * profile and the client-secret credential come first, and then they are used to authenticate the
 * manager against the configured subscription. getPhase() returns 0, which is lower than the phase
 * 3 used by the version services in this document.
 */
package com.ixvovex.pro.azure;

import com.ixvovex.pro.LifecycleBean;
import com.ixvovex.pro.service.config.EnvironmentVariables;
import com.azure.core.http.policy.HttpLogDetailLevel;
import com.azure.core.management.AzureEnvironment;
import com.azure.core.management.profile.AzureProfile;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.resourcemanager.AzureResourceManager;

import jakarta.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component("cloudServiceHolder")
@Profile("AZURE")
public class ServiceHolderAzure extends LifecycleBean {
    private static final Logger logger = LoggerFactory.getLogger(ServiceHolderAzure.class);

    static {
        logger.info("env vars for: " + ServiceHolderAzure.class.getName());

        logger.info(EnvironmentVariables.AZURE_SUBSCRIPTION_ID.name() + "=" + EnvironmentVariables.AZURE_SUBSCRIPTION_ID.get());
        logger.info(EnvironmentVariables.AZURE_SERVICE_PRINCIPAL_APP_ID.name() + "=" + EnvironmentVariables.AZURE_SERVICE_PRINCIPAL_APP_ID.get());

        logger.info(EnvironmentVariables.AZURE_TENANT_ID.name() + "=" + EnvironmentVariables.AZURE_TENANT_ID.get());

        // The key's value is never written to the log; only its variable name and a fixed mask
        // are.
        logger.info(EnvironmentVariables.AZURE_SERVICE_PRINCIPAL_KEY.name() + "=***");
    }

    AzureProfile profile = new AzureProfile(AzureEnvironment.AZURE);
    ClientSecretCredential credential = new ClientSecretCredentialBuilder()
            .clientId(EnvironmentVariables.AZURE_SERVICE_PRINCIPAL_APP_ID.get())
            .clientSecret(EnvironmentVariables.AZURE_SERVICE_PRINCIPAL_KEY.get())
            .tenantId(EnvironmentVariables.AZURE_TENANT_ID.get())
            .build();

    /**
     * This relies on Java running field initializers in textual order: profile and credential are
     * already set when this line uses them.
     */
    AzureResourceManager azureResourceManager = AzureResourceManager
            .configure().withLogLevel(HttpLogDetailLevel.BASIC)
            .authenticate(credential, profile)
            .withSubscription(EnvironmentVariables.AZURE_SUBSCRIPTION_ID.get());

    @Override
    public int getPhase() {
        // Under Spring's phased lifecycle, lower phases start earlier and stop later than higher
        // ones.
        return 0;
    }

    @NotNull
    public AzureResourceManager get() {
        // Every call logs the current subscription id and then returns the same instance that was
        // built at construction.
        logger.info("get() (" + ServiceHolderAzure.class.getName() + "); subscription id: " + azureResourceManager.getCurrentSubscription().subscriptionId());

        return azureResourceManager;
    }
}
