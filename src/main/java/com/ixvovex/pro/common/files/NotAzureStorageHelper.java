package com.ixvovex.pro.common.files;

import com.azure.storage.blob.BlobContainerClient;

import java.io.InputStream;
import java.util.function.Consumer;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Implementation of IAzureStorageHelper
 *
 */
@Component("NotAzureStorageHelper")
@Profile("!AZURE")
public class NotAzureStorageHelper implements IAzureStorageHelper {

    @Override
    public String blobPath(String fileName) {
        // Without the AZURE profile, every path and URL method returns null, so callers must
        // handle null.
        return null;
    }

    @Override
    public String blobPathForDirectory(String fileName) {
        return null;
    }

    @Override
    public String createSasURL(String fileName, long secondsToExpire) {
        return null;
    }

    @Override
    public String createSasURL(String fileName, boolean withWritePermission, long secondsToExpire) {
        return null;
    }

    @Override
    public void createAppendBlob(String fileName) {
        // No implementation for non-cloud
    }

    @Override
    public void uploadFile(String destination, InputStream inputStream, long length) {
        // No implementation for non-cloud
    }

    @Override
    public void retryWithNewBCC(String name, Consumer<BlobContainerClient> action) {
        // no implementation
    }

}
