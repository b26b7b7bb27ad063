/*
 * Spring component, active under the AZURE profile, that implements the storage file operations
 * against blob storage through the injected azureStorageHelper. Local files and retriever streams
 * are uploaded with their known length, and reads return a FileRetrieverAzure built from a blob
 * client after the blob is found. Each blob access runs inside retryWithNewBCC, whose callback
 * receives a bcc object that hands out blob clients and listings. Results leave those callbacks
 * through atomic holders, since lambdas can only capture effectively final locals. Removal and
 * directory rename do not change any blobs.
 */
package com.ixvovex.pro.common.files;

import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.data.i18n.IMessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.config.ConfigurationService;
import com.ixvovex.pro.storage.retriever.FileRetrieverAbstract;
import com.ixvovex.pro.storage.retriever.FileRetrieverAzure;
import com.ixvovex.pro.storage.retriever.FileRetrieverInputStream;
import com.azure.core.http.rest.PagedIterable;
import com.azure.core.http.rest.PagedResponse;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.blob.models.ListBlobsOptions;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component("storageFileService")
@Profile("AZURE")
public class StorageFileServiceAzure extends FileServiceImpl implements StorageFileService {

    private final Logger logger = LoggerFactory.getLogger(StorageFileServiceAzure.class);
    /**
     * Supplies the block size handed to every FileRetrieverAzure this class creates.
     */
    private final ConfigurationService configurationService;
    @Inject
    private IMessageSupport messageSource;
    @Inject
    private IAzureStorageHelper azureStorageHelper;

    @Autowired
    public StorageFileServiceAzure(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public void removeFileOrDirectoryAsync(String fullPath) {
        // intentionally a no-op for blob storage
    }

    @Override
    public void retrieveFile(String fileToUpload, String destination) throws ServiceException {
        // The upload length comes from the local file; a missing file makes the FileInputStream
        // constructor throw, which is reported as a copy error naming both paths.
        File inp = new File(fileToUpload);
        try (FileInputStream fis = new FileInputStream(inp)) {
            azureStorageHelper.uploadFile(destination, fis, inp.length());
        } catch (IOException e) {
            throw new ServiceException(MessageSupport.Message.PROMSG_STORAGE_COPY_ERROR.getCode(), messageSource.getMessage(MessageSupport.Message.PROMSG_STORAGE_COPY_ERROR, fileToUpload, destination, e.getMessage()), e);
        }
    }

    @Override
    public void retrieveFile(String destination, IFileRetriever retriever, StorageCompletionHandler completionHandler) {
        // Failures, including those from GetSize or GetName, go to the handler instead of being
        // thrown; the stream wrapper is closed after the upload either way.
        try (FileRetrieverInputStream fris = new FileRetrieverInputStream(retriever)) {
            long length = retriever.GetSize();
            String name = retriever.GetName();
            // The clock starts after size and name are read, so the logged speed covers only the
            // upload.
            long startTime = System.nanoTime();
            azureStorageHelper.uploadFile(destination, fris, length);
            TransferLogHelper.logTransferSpeed(name, startTime, length);
            completionHandler.onSuccess();
        } catch (Exception e) {
            logger.error("Could not upload to " + destination, e);
            completionHandler.onFail(e);
        }
    }

    @Override
    public void renameDirectory(String fileNameIn, String fileNameOut) {
        logger.info("renameDirectory: '{}' -> '{}'", fileNameIn, fileNameOut);
        String fileNameInS3 = azureStorageHelper.blobPathForDirectory(fileNameIn);
        String fileNameOutS3 = azureStorageHelper.blobPathForDirectory(fileNameOut);
        // only logs the blob paths; no blobs are moved
        logger.info("renameDirectory: with s3path '{}' -> '{}'", fileNameInS3, fileNameOutS3);
    }

    /**
     * Turns backslashes into slashes and lowercases, e.g. "Dir\Report.PDF" becomes
     * "dir/report.pdf".
     */
    private String normalizePath(String path) {
        return path.replace("\\", "/").toLowerCase();
    }

    // assumes 'key' always uses "/" as path separator, which should be ok
    public static String getFileName(String key) {
        // Returns the text after the last slash: "a/b/c.txt" gives "c.txt", a key without a slash
        // is returned whole (index -1 + 1 = 0), and a trailing slash gives an empty name.
        return key.substring(key.lastIndexOf("/") + 1);
    }

    @Override
    public FileRetrieverAbstract createFileRetriever(String fullPath) throws ServiceException {
        logger.info("createFileRetriever: '" + fullPath + "'");
        // strip away S3 prefix
        String s3FileName = getFileName(normalizePath(fullPath));
        String blobName = azureStorageHelper.blobPath(fullPath);
        AtomicLong s3FileLength = new AtomicLong(0);

        AtomicReference<BlobClient> blobClient = new AtomicReference<>();
        azureStorageHelper.retryWithNewBCC("createFileRetriever", bcc -> {
            BlobClient bc = bcc.getBlobClient(blobName);
            if (bc.exists()) {
                s3FileLength.set(bc.getProperties().getBlobSize());
                blobClient.set(bc);
            } else {
                logger.warn("createFileRetriever: could not find blob '{}'", blobName);
            }
        });
        // A null client means the blob was not found, and the caller gets an object-not-exists
        // error naming the blob path.
        if (blobClient.get() == null) {
            throw new ServiceException(MessageSupport.Message.PROMSG_PROS_OBJNEXISTS.getCode(), messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_OBJNEXISTS, blobName));
        }

        logger.info("createFileRetriever for {} -> {}, size={}, block size={}", s3FileName, blobName, s3FileLength, configurationService.getFileRetrieverBlockSize());
        return new FileRetrieverAzure(blobClient.get(), configurationService.getFileRetrieverBlockSize(), s3FileName, s3FileLength.get());
    }

    @Override
    public boolean fileOrDirectoryExists(String fileName) throws ServiceException {
        try {
            // Short-circuits: the directory listing runs only when no blob exists at the exact
            // mapped path.
            return fileExists(fileName) || directoryExists(fileName);
        } catch (BlobStorageException e) {
            logger.error("Failed to check whether file or directory exists on the blob storage for {}.", fileName);
            logger.error("Blob storage exception: {}; error code: {}; serviceMsg: {}; statusCode={}", e.getMessage(), e.getErrorCode(), e.getServiceMessage(), e.getStatusCode());
            throw new ServiceException(MessageSupport.Message.PROMSG_PROS_ERR.getCode(), messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_ERR));
        }
    }

    private boolean fileExists(String fileName) {
        var exists = new AtomicBoolean(false);
        azureStorageHelper.retryWithNewBCC("fileExists", (bcc) -> {
            BlobClient blobClient = bcc.getBlobClient(azureStorageHelper.blobPath(fileName));
            exists.set(blobClient.exists());
        });
        return exists.get();
    }

    private boolean directoryExists(String fileName) {
        var exists = new AtomicBoolean(false);
        azureStorageHelper.retryWithNewBCC("directoryExists", (bcc) -> {
            // The prefix is the mapped directory blob path, so only blobs inside that directory
            // match.
            var options = new ListBlobsOptions().setPrefix(azureStorageHelper.blobPathForDirectory(fileName));
            // One item is enough to prove existence, so pages are kept small to limit each listing
            // request.
            int pageSize = 2;

            PagedIterable<BlobItem> blobs = bcc.listBlobsByHierarchy(fileName, options, null);

            // stop at the first non-empty page
            for (PagedResponse<BlobItem> blobItem : blobs.iterableByPage(pageSize)) {
                if (!blobItem.getValue().isEmpty()) {
                    // a blob under the prefix means the directory exists
                    exists.set(true);
                    return;
                }
            }
            // Reached only when every page was empty; it also clears any value left by an earlier
            // attempt.
            exists.set(false);
        });
        return exists.get();
    }

    @Override
    public boolean canWrite(String fileName) throws ServiceException {
        // not very representative since you can write to a non existing path on your own client as well
        return fileOrDirectoryExists(fileName);
    }

    @Override
    public void createDirectoryIfNotExists(String dirName, String permissionString) throws ServiceException {
        // An existing file or directory at this path counts as success; otherwise a zero-length
        // blob is written at the directory blob path, with overwrite enabled.
        if (fileOrDirectoryExists(dirName)) {
            logger.debug("{} already exists", dirName);
            return;
        }
        azureStorageHelper.retryWithNewBCC("createDirectoryIfNotExists", (bcc) -> {
            BlobClient blobClient = bcc.getBlobClient(azureStorageHelper.blobPathForDirectory(dirName));
            blobClient.upload(new ByteArrayInputStream(new byte[0]), 0, true);
        });
    }

    @Override
    public long getFileSize(String fileName) {
        AtomicLong result = new AtomicLong();
        // There is no existence check here; the result stays 0 unless getProperties returns a
        // size.
        azureStorageHelper.retryWithNewBCC("getFileSize", bcc -> {
            BlobClient blobClient = bcc.getBlobClient(azureStorageHelper.blobPath(fileName));
            result.set(blobClient.getProperties().getBlobSize());
        });
        return result.get();
    }
}
