/*
 * Lists IXVOVEX container image tags from an Azure container registry when the AZURE profile is
 * active. The constructor does all setup once. It finds the registry by the resource group and
 * name held in environment variables and throws a RuntimeException if the registry is absent. It
 * then builds one HTTP client and one authenticated tags/list request, which getCloudImages reuses
 * on every call. Each call fetches the tag list afresh and turns every tag into a CloudImage.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.pro.azure.ServiceHolderAzure;
import com.ixvovex.pro.service.config.EnvironmentVariables;
import com.azure.resourcemanager.containerregistry.models.AccessKeyType;
import com.azure.resourcemanager.containerregistry.models.Registry;
import com.azure.resourcemanager.containerregistry.models.RegistryCredentials;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile({"AZURE"})
public class CloudContainerRegistryServiceAzure extends AbstractCloudContainerRegistryService
{
    static final String CLOUD_IMAGE_NAME = "private/ixvovex";

    // Jackson target for the tags/list JSON body; after parsing, only the tags list is read.
    static class ResponseObject
    {
        public String name;
        public List<String> tags;
    }

    @Inject
    public CloudContainerRegistryServiceAzure(ServiceHolderAzure cloudServiceHolder) {
        Registry containerRegistry = cloudServiceHolder.get().containerRegistries()
                .getByResourceGroup(EnvironmentVariables.AZURE_CONTAINER_REGISTRY_RESOURCE_GROUP.get(),
                                    EnvironmentVariables.AZURE_CONTAINER_REGISTRY_NAME.get());
        if (containerRegistry == null) {
            throw new RuntimeException(String.format("Conatiner Registry: %s not found in Resouce Group: %s",
                                                                EnvironmentVariables.AZURE_CONTAINER_REGISTRY_NAME.get(),
                                                                EnvironmentVariables.AZURE_CONTAINER_REGISTRY_RESOURCE_GROUP.get()));
        }
        RegistryCredentials credentials = containerRegistry.getCredentials();
        httpClient = new OkHttpClient.Builder()
                        .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS))
                        .build();
        HttpUrl httpUrl = new HttpUrl.Builder()
                            .scheme("https")
                            .host(containerRegistry.loginServerUrl())
                            .addPathSegments(String.format("v2/%s/tags/list", CLOUD_IMAGE_NAME))
                            .addQueryParameter("n", "1024")
                            .build();
        // Basic authentication uses the registry username and the primary access key as they were
        // read at construction time.
        httpsRequest = new Request.Builder()
                .url(httpUrl.toString())
                .addHeader("Authorization", Credentials.basic(credentials.username(), credentials.accessKeys().get(AccessKeyType.PRIMARY)))
                .build();
    }

    // These null initializers run before the constructor body, so they do not overwrite the client
    // and request that the constructor assigns.
    OkHttpClient httpClient = null;
    Request httpsRequest = null;

    @Override
    public Set<CloudImage> getCloudImages() throws IOException {
        Response response = httpClient.newCall(httpsRequest).execute();
        ResponseBody responseBody = response.body();
        ObjectMapper objectMapper = new ObjectMapper();
        ResponseObject responseObject = objectMapper.readValue(responseBody.string(), ResponseObject.class);
        // Collecting into a Set means tags that map to equal CloudImage values appear only once.
        return responseObject.tags.stream().map(tag -> CloudImage.fromTag(tag)).collect(Collectors.toSet());
    }
}
