package com.ixvovex.pro.storage.retriever;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.ServiceException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

/**
 * Reads the data of an IFileRetriever into a local file.
 */
@Component
public class FileRetrieverHelper extends LifecycleBeanWithMessageSupport {

    /**
     * Downloads the data of the retriever to localPath and closes the retriever afterwards.
     *
     * @param retriever a {@link com.ixvovex.pro.armi.storage.IFileRetriever} object.
     * @param localPath a {@link java.lang.String} object.
     * @throws com.ixvovex.armi.UserException if any.
     * @throws com.ixvovex.armi.TimeOutException if any.
     */
    public void downloadFile(final IFileRetriever retriever, final String localPath) throws UserException, TimeOutException {
        // The placeholder stays in the error log if GetName itself throws.
        String fileName = "<unknown>";

        try {
            logger.info("Retrieving remote file to {} ", localPath);
            fileName = retriever.GetName();
            doDownloadFile(retriever, localPath);
        }
        catch (Exception e) {
            logger.error("Could not copy {} to {}", fileName, localPath);
            // Every failure, including a write failure already wrapped below, is rewrapped as a
            // retrieve failure with the original as cause.
            throw new ServiceException(MessageSupport.Message.PROMSG_FILE_RETRIEVE_FAILED.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_FILE_RETRIEVE_FAILED),
                    e);
        }
        finally {
            // The retriever is closed on success and on failure; an exception from Close replaces
            // any exception thrown above.
            retriever.Close();
        }
    }

    /**
     * Gets the data from IFileRetriever retriever and writes it to the path specified in localPath.
     *
     * @param retriever a {@link com.ixvovex.pro.armi.storage.IFileRetriever} object.
     * @param localPath a {@link java.lang.String} object.
     * @throws com.ixvovex.armi.TimeOutException if any.
     * @throws com.ixvovex.armi.UserException if any.
     */
    private void doDownloadFile(final IFileRetriever retriever, final String localPath) throws TimeOutException, UserException {
        int nrBytesWritten = 0, nrBytesRead = 0;
        final long fileLength = retriever.GetSize();
        // A zero or negative size only warns; the download still runs until the retriever returns
        // an empty array.
        if (fileLength <= 0) {
            logger.warn("File length is {} for '{}'", fileLength, localPath);
        }

        logger.info("Retrieved {}/{} bytes for '{}'", nrBytesWritten, fileLength, localPath);
        // openOutputStream creates missing parent directories and the file; an existing file is
        // overwritten.
        try (FileOutputStream fos = FileUtils.openOutputStream(new File(localPath));
            BufferedOutputStream bos = new BufferedOutputStream(fos)) {
            do {
                logger.trace("Retrieving next bytes to {} ", localPath);
                byte[] bytes = retriever.NextBytes();

                logger.trace("Retrieved {} bytes to file '{}'", bytes.length, localPath);

                int nrBytesReadThisRound = bytes.length;
                if (logger.isTraceEnabled())
                    logger.trace("{} out of {} bytes received for '{}'", nrBytesReadThisRound, fileLength, localPath);

                // An empty array is the only end-of-data signal, so the loop stops on it and not
                // on reaching fileLength.
                if (nrBytesReadThisRound == 0) {
                    logger.info("Retrieved {}/{} bytes for '{}'", nrBytesWritten, fileLength, localPath);
                    // A size mismatch is only logged, so a truncated or longer download still
                    // leaves its file in place.
                    if (nrBytesWritten != fileLength) {
                        logger.warn("Retrieved {} while expected {} bytes for '{}'", nrBytesWritten, fileLength, localPath);
                    }
                    break;
                }
                else
                    nrBytesRead += nrBytesReadThisRound;

                // The whole array is written; this depends on each array holding only valid bytes,
                // which NextBytes provides by trimming short reads.
                bos.write(bytes);
                nrBytesWritten += nrBytesReadThisRound;
            } while (true);
        } catch (IOException ex) {
            final String errorMessage = messageSource.getMessage(MessageSupport.Message.PROMSG_GFR_FILEWRITEFAIL,
                                                                 localPath, nrBytesWritten, nrBytesRead);
            throw new ServiceException(MessageSupport.Message.PROMSG_GFR_FILEWRITEFAIL.getCode(), errorMessage, ex);
        }
    }

    public int getPhase() {
        return 0;
    }
}
