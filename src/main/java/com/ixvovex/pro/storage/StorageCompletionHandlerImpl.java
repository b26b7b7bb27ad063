/*
 * Reports the outcome of an asynchronous upload of one object version. On success the handler only
 * logs. On failure it logs the error and deletes the version through StorageManagementService, so
 * the failed version is removed.
 */
package com.ixvovex.pro.storage;

import com.ixvovex.pro.common.files.StorageCompletionHandler;
import com.ixvovex.pro.data.entities.PROStorageObjectVersion;
import com.ixvovex.pro.service.storage.StorageManagementService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageCompletionHandlerImpl implements StorageCompletionHandler {

    private final Logger logger = LoggerFactory.getLogger(StorageCompletionHandlerImpl.class);

    private final StorageManagementService storageManagementService;
    /**
     * The version being uploaded; its id, along with its object's id and label, goes into the log
     * messages.
     */
    private final PROStorageObjectVersion objectVersion;

    /**
     * The constructor is package-private, so only code in this package creates handlers.
     */
    StorageCompletionHandlerImpl(final StorageManagementService storageManagementService,
                                 final PROStorageObjectVersion objectVersion) {
        this.storageManagementService = storageManagementService;
        this.objectVersion = objectVersion;
    }

    @Override
    public void onSuccess() {
        logger.info("Completed upload of '" + objectVersion.getId() + "'");
    }

    @Override
    public void onFail(Exception ex) {
        logger.error("upload of '" + objectVersion.getId() + "' to object '" + objectVersion.getObject().getId() +'/'
                        + objectVersion.getObject().getLabel() + "' FAILED, removing object version", ex);
        // The cleanup is wrapped so that a failed delete does not replace the upload failure,
        // which has already been logged above.
        try {
            storageManagementService.deleteCompletetelyObjectVersion(objectVersion);
        } catch (Throwable e) {
            logger.error("Failed to delete failed object version", e);
        }
    }
}
