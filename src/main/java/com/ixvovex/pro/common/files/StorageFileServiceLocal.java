/*
 * Spring component, active whenever the CLOUD profile is not, that implements the storage file
 * operations on the local file system. Retriever downloads go through FileRetrieverHelper and
 * delete the partial destination on failure, copies and cleanup use Apache Commons IO, and renames
 * delete the target before File.renameTo. Retrievers are FileRetrieverLocal instances using the
 * configured block size, and file size comes straight from File.length.
 */
package com.ixvovex.pro.common.files;

import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.data.i18n.IMessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.config.ConfigurationService;
import com.ixvovex.pro.storage.retriever.FileRetrieverAbstract;
import com.ixvovex.pro.storage.retriever.FileRetrieverHelper;
import com.ixvovex.pro.storage.retriever.FileRetrieverLocal;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!CLOUD")
public class StorageFileServiceLocal extends FileServiceImpl implements StorageFileService {
    private final Logger logger = LoggerFactory.getLogger(StorageFileServiceLocal.class);

    @Inject
    private FileRetrieverHelper fileRetrieverHelper;
    @Inject
    private ConfigurationService configurationService;
    @Inject
    private IMessageSupport messageSource;

    @Override
    public void retrieveFile(String destination, IFileRetriever retriever, StorageCompletionHandler completionHandler) {

        try {
            // The handler receives onSuccess only when the whole download returned without
            // throwing.
            fileRetrieverHelper.downloadFile(retriever, destination);
            completionHandler.onSuccess();
        } catch (Exception e) {
            logger.error("Could not upload file to " + destination, e);
            // Removes whatever was partly written so a failed transfer leaves no destination file;
            // deleteQuietly does not throw if the file is missing.
            FileUtils.deleteQuietly(new File(destination));
            completionHandler.onFail(e);
        }
    }

    @Override
    public void retrieveFile(String fileToUpload, String destination) throws ServiceException {
        try {
            FileUtils.copyFile(new File(fileToUpload), new File(destination));
        }
        catch (IOException e) {
            throw new ServiceException(MessageSupport.Message.PROMSG_STORAGE_COPY_ERROR.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_STORAGE_COPY_ERROR,
                            fileToUpload, destination, e.getMessage()), e);
        }
    }

    @Override
    public void renameDirectory(String fileNameIn, String fileNameOut) throws ServiceException {
        logger.info("renameDirectory '{}' -> '{}'", fileNameIn, fileNameOut);

        File source = new File(fileNameIn);
        File target = new File(fileNameOut);
        // The existing target is removed first so renameTo can take its place; if the rename still
        // fails, the old target is already gone and a move error is thrown.
        FileUtils.deleteQuietly(target);
        boolean isRenamed = source.renameTo(target);
        if (!isRenamed) {
            String message = String.format("Can't rename local file '%s' to '%s'", source.getAbsolutePath(), target.getAbsolutePath());
            throw new ServiceException(MessageSupport.Message.PROMSG_STORAGE_MOVE_ERROR.getCode()
                    , messageSource.getMessage(MessageSupport.Message.PROMSG_STORAGE_MOVE_ERROR, fileNameIn, fileNameOut, message));
        }
    }

    @Override
    public FileRetrieverAbstract createFileRetriever(String fullPath) throws ServiceException {
        try {
            // Opening can fail with IOException, which is reported as a file-open error carrying
            // the path and cause.
            return new FileRetrieverLocal(new File(fullPath), configurationService.getFileRetrieverBlockSize());
        } catch (IOException e) {
            throw new ServiceException(MessageSupport.Message.PROMSG_GFR_FILEOPENERROR.getCode(), messageSource.getMessage(MessageSupport.Message.PROMSG_GFR_FILEOPENERROR, fullPath, e.getMessage()), e);
        }
    }

    @Override
    public long getFileSize(String fileName) {
        // File.length returns 0 for a missing file, so absence is not reported as an error.
        return new File(fileName).length();
    }
}
