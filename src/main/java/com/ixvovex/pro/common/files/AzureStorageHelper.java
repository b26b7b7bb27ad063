package com.ixvovex.pro.common.files;

import com.ixvovex.pro.common.context.ExecutionContext;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.service.config.DirectoryStructureService;
import com.ixvovex.pro.service.config.EnvironmentVariables;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.security.keyvault.secrets.SecretClient;
import com.azure.security.keyvault.secrets.SecretClientBuilder;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.sas.BlobSasPermission;
import com.azure.storage.blob.sas.BlobServiceSasSignatureValues;
import com.azure.storage.common.sas.SasProtocol;

import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Implementation of IAzureStorageHelper
 *
 */
@Component("azureStorageHelper")
@Profile("AZURE")
public class AzureStorageHelper implements IAzureStorageHelper {
    private static final Logger logger = LoggerFactory.getLogger(AzureStorageHelper.class);

    private final SecretClient secretClient;

    // cache this: key = account name, value = BlobContainerClient
    private final Map<String, BlobContainerClient> blobContainerClientMap = new TreeMap<>();

    // lock for the cache above
    private Lock cacheLock = new ReentrantLock();

    // the normalized data folder, the prefix of all blob file names
    private final String storagePrefix;


    /**
     * Constructor
     */
    @Autowired
    public AzureStorageHelper(DirectoryStructureService directoryStructureService) {
        // The prefix is lower-cased with forward slashes, so blobPath compares it against paths
        // normalized the same way.
        this.storagePrefix = normalizePath(directoryStructureService.getDataFolder());

        String keyVaultUri = EnvironmentVariables.AZURE_KEYVAULT_URL.getOr("https://keyvault.example/");
        ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                .clientId(EnvironmentVariables.AZURE_SERVICE_PRINCIPAL_APP_ID.get())
                .clientSecret(EnvironmentVariables.AZURE_SERVICE_PRINCIPAL_KEY.get())
                .tenantId(EnvironmentVariables.AZURE_TENANT_ID.get())
                .build();
        this.secretClient = new SecretClientBuilder()
                .vaultUrl(keyVaultUri)
                .credential(clientSecretCredential)
                .buildClient();
    }

    /**
     * Check paths with at least one part ending with a dot, and replace their final dot with an underscore.
     */
    static String NoDotsAtEndOfPathPart(String src) {
        // Example: "a./b../c" becomes "a_/b._/c". Only one trailing dot per part is replaced.
        // split drops trailing empty parts, so "a/b/" loses its final slash.
        String delim = "/";
        String endChar = ".";
        String replaceWith = "_";
        String[] items = src.split(delim);
        for (int i = 0; i < items.length; i++) {
            if (items[i].endsWith(endChar)) items[i] = items[i].substring(0, items[i].length() - 1) + replaceWith;
        }
        return String.join(delim, items);
    }

    @Override
    public String blobPath(String fileName) {
        String normalized = normalizePath(fileName);
        // The prefix test is a plain string test, so "/data2/x" passes for the prefix "/data". The
        // remainder then starts without a slash.
        if (!normalized.startsWith(storagePrefix)) {
            throw new IllegalArgumentException(String.format("Can't prepare blob path: file '%s' should be inside the dataDir '%s'",
                    fileName, storagePrefix));
        }

        String azureBlobPath = normalized.substring(storagePrefix.length());
        // strip opening slashes: azure container can't handle paths beginning with a slash
        while (azureBlobPath.startsWith("/")) {
            azureBlobPath = azureBlobPath.substring(1);
        }

        String result = NoDotsAtEndOfPathPart(azureBlobPath);
        logger.debug("blobPath({}) = {}", fileName, result);
        return result;
    }

    public String normalizePath(String path) {
        // Lower-casing makes blob names case-insensitive, so files that differ only in case map to
        // the same blob.
        return path.replace("\\", "/").toLowerCase();
    }

    @Override
    public String blobPathForDirectory(String fileName) {
        String result = blobPath(fileName);
        if (!result.endsWith("/")) {
            result = result + "/";
        }
        return result;
    }

    /**
     * Return the name of the BlobContainerClient we want:
     * the shortened account name followed by the start of the subscription id.
     */
    private String getBlobContainerClientName(String actualAccountName) {
        // remove dashes and underscores from the account name

        String blobAccountName = actualAccountName.replace("-", "");
        // Example: "my-client_acct" becomes "myclientacct". A subscription id "ABCD-..." adds
        // "abcd", giving "myclientacctabcd". The subscription id must have at least 4 characters
        // or substring throws.
        blobAccountName = blobAccountName.replace("_", "");
        // at most 18 chars of the account name are used
        final int maxSize = 18;
        blobAccountName = blobAccountName.substring(0, Math.min(blobAccountName.length(), maxSize));
        // Take the first 4 characters of the subscription ID to avoid name clashes between customers in different subscriptions
        blobAccountName += EnvironmentVariables.AZURE_SUBSCRIPTION_ID.get().substring(0,4).toLowerCase();
        return blobAccountName;
    }

    private BlobContainerClient getOrCreateBlobContainerClient(boolean forceCreation) {
        try {
            // The TreeMap is not thread-safe, so all cache reads and writes happen under this
            // lock. Waiting is capped at 5 seconds, after which the call fails.
            if (cacheLock.tryLock(5, TimeUnit.SECONDS)) {
                try {
                    ExecutionContext ec = ExecutionContextManager.getContext();
                    String accountName = ec.getAccountName();
                    // The cache key is the raw account name of the current thread's execution
                    // context, so a context must be active.
                    if (!forceCreation && blobContainerClientMap.containsKey(accountName)) {
                        return blobContainerClientMap.get(accountName);
                    }

                    logger.info("Cached blobcontainer for '" + accountName + "' not found, creating a new one; forcedCreation = " + forceCreation);
                    // The connection string comes from the key vault secret named
                    // "<account>-storagecon". It is fetched on every cache miss or forced
                    // creation.
                    String storageConString = secretClient.getSecret(accountName + "-storagecon").getValue();
                    BlobServiceClient blobServiceClient = new BlobServiceClientBuilder().connectionString(storageConString).buildClient();
                    String bccName = getBlobContainerClientName(accountName);
                    logger.info("Fetching container client with name '{}'", bccName);
                    BlobContainerClient containerClient = blobServiceClient.getBlobContainerClient(bccName);
                    // A container that does not exist is returned anyway but not cached, so the
                    // next call looks it up again.
                    if (containerClient.exists()) {
                        blobContainerClientMap.put(accountName, containerClient);
                    } else {
                        logger.warn("Blob container client with name '{}' not found", bccName);
                    }
                    return containerClient;
                } finally {
                    cacheLock.unlock();
                }
            } else {
                String errMsg = "getOrCreateBlobContainerClient: could not obtain lock";
                logger.error(errMsg);
                throw new RuntimeException(errMsg);
            }
        } catch (InterruptedException e) {
            logger.warn("getOrCreateBlobContainerClient: ", e);
            throw new RuntimeException("Interrupted", e);
        }
    }


    /**
     * Create a readonly SAS url for a blob
     *
     * @param fileName        file to be accessed
     * @param secondsToExpire url is valide for at least the given number of seconds
     * @return url
     */
    @Override
    public String createSasURL(String fileName, long secondsToExpire) {
        return createSasURL(fileName, false, secondsToExpire);
    }

    /**
     * Create a SAS url for a blob
     *
     * @param fileName             file to be accessed
     * @param withWritePermission  if true, also grants add and write permission
     * @param secondsToExpire      url is valide for at least the given number of seconds
     * @return url
     */
    @Override
    public String createSasURL(String fileName, boolean withWritePermission, long secondsToExpire) {
        // AtomicReference is used only so the lambda can hand its result back out.
        final AtomicReference<String> sasURL = new AtomicReference<>();

        retryWithNewBCC("createSasURL", bcc -> {
            BlobClient blobClient = bcc.getBlobClient(blobPath(fileName));
            BlobSasPermission permissions = new BlobSasPermission()
                    .setReadPermission(true)
                    .setAddPermission(withWritePermission)
                    .setWritePermission(withWritePermission);
            // The start time is set 5 minutes in the past, so clock skew between this host and the
            // storage service does not make a new URL invalid yet.
            OffsetDateTime expiryTime = OffsetDateTime.now().plusSeconds(secondsToExpire);
            BlobServiceSasSignatureValues sasSignatureValues =
                    new BlobServiceSasSignatureValues(expiryTime, permissions)
                            .setProtocol(SasProtocol.HTTPS_ONLY)
                            .setStartTime(OffsetDateTime.now().minusMinutes(5));
            final String sasToken = blobClient.generateSas(sasSignatureValues);
            sasURL.set(blobClient.getBlobUrl() + "?" + sasToken);
        });

        return sasURL.get();
    }


    /**
     * Create an AppendBlob in azure
     */
    @Override
    public void createAppendBlob(String fileName) {
        retryWithNewBCC("createAppendBlob", bcc -> {
            BlobClient blobClient = bcc.getBlobClient(blobPath(fileName));
            // Passing true overwrites an existing blob with an empty append blob.
            blobClient.getAppendBlobClient().create(true);
        });
    }

    /**
     * Upload a file to blob storage
     */
    @Override
    public void uploadFile(String destination, InputStream inputStream, long length) {
        retryWithNewBCC("uploadFile", bcc -> {
            BlobClient blobClient = bcc.getBlobClient(blobPath(destination));
            // The stream may already be partly consumed when the retry runs, so a retried upload
            // can send incomplete data.
            blobClient.upload(inputStream, length, true);
        });
    }


    /**
     * Execute the action with the current blobcontainerclient.
     * If the action fails with a BlobStorageException, the bcc is replaced and the action is tried again.
     */
    @Override
    public void retryWithNewBCC(String name, Consumer<BlobContainerClient> action) {
        // Only one retry is made. A BlobStorageException from the second attempt propagates to the
        // caller.
        try {
            BlobContainerClient bcc = getOrCreateBlobContainerClient(false);
            action.accept(bcc);
        } catch (BlobStorageException e) {
            logger.warn("{}: forcing creation of new BCC", name);
            BlobContainerClient bcc = getOrCreateBlobContainerClient(true);
            action.accept(bcc);
        }
    }


}
