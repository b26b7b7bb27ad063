/*
 * Reads a blob piece by piece by byte range instead of through a stream, tracking the next offset
 * itself and stopping at the length given to the constructor. Each NextBytes call downloads one
 * range into a reused in-memory buffer and returns a copy of it. The parent gets a null stream,
 * which its Close skips.
 */
package com.ixvovex.pro.storage.retriever;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.azure.core.util.Context;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.models.BlobDownloadResponse;
import com.azure.storage.blob.models.BlobRange;
import com.azure.storage.blob.models.BlobStorageException;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileRetriever for Azure files.
 *
 * The blob is fetched range by range with downloadWithResponse(), each range
 * being written into a ByteArrayOutputStream that is reset before every fetch.
 */
public class FileRetrieverAzure extends FileRetrieverAbstract {

    private final Logger logger = LoggerFactory.getLogger(FileRetrieverAzure.class);

    private final int bufferSize;

    private final BlobClient blobClient;

    private long readLocation = 0;
    private long fileLength;

    private ByteArrayOutputStream byteArrayOutputStream;

    public FileRetrieverAzure(BlobClient bc, int bufferSize, String fileName, long length) {
        super(fileName, null, length, bufferSize);

        this.bufferSize = bufferSize;
        this.blobClient = bc;
        this.fileLength = length;
        this.byteArrayOutputStream = new ByteArrayOutputStream(this.bufferSize);
    }

    @Override
    public byte[] NextBytes() throws UserException {
        String errorMsg;

        try {

            // With bufferSize 4096 and length 10000, the ranges are [0,4096), [4096,8192) and
            // [8192,10000), the last one 1808 bytes. The fourth call finds 0 bytes left and
            // returns an empty array, which ends the download.
            long bytesLeft = this.fileLength - this.readLocation;
            if (bytesLeft == 0)
                return new byte[0];

            long count = Math.min(this.bufferSize, bytesLeft);
            BlobRange range = new BlobRange(this.readLocation, count);

            // Cleared so the buffer holds only this range and none of the bytes from the previous
            // call.
            this.byteArrayOutputStream.reset();

            logger.debug("Fetching '"+this.GetName()+"' bytes ["+range.getOffset()+","+range.getCount()+")");
            BlobDownloadResponse response = this.blobClient.downloadWithResponse(this.byteArrayOutputStream, range, null, null, false, null, Context.NONE);

            // 200 OK or 206 Partial Content
            if(response.getStatusCode() == 200 || response.getStatusCode() == 206) {
                // The offset advances only after a success status, so a failed call leaves it
                // unchanged.
                this.readLocation += range.getCount();
                return this.byteArrayOutputStream.toByteArray();
            }

            errorMsg = "Error while reading '"+this.GetName()+"': " + response.getStatusCode() ;

        } catch (BlobStorageException bse) {
            errorMsg = "Error while reading '"+this.GetName()+"': ("+bse.getErrorCode()+")"+bse.getServiceMessage();
        }

        // A non-success status and a storage exception both end here as one UserException carrying
        // the message.
        logger.error(errorMsg);
        throw new UserException(MessageSupport.Message.PROMSG_FILE_RETRIEVE_FAILED.getCode(), errorMsg);
    }
}
