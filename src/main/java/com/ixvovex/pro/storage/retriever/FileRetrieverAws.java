/*
 * Streams an S3 object to the caller in chunks of at most bufferSize bytes. Each NextBytes call
 * sends a ranged GET starting at readLocation, does a single read into a reused buffer and moves
 * readLocation forward by the bytes read. An empty array marks the end. The end comes either when
 * readLocation reaches the size given to the constructor or when a read yields nothing. The S3
 * object is closed after every call, so no connection stays open between chunks.
 */
package com.ixvovex.pro.storage.retriever;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.common.utils.AwsUtils;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.BufferedInputStream;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileRetrieverAws extends FileRetrieverAbstract {

    private final Logger logger = LoggerFactory.getLogger(FileRetrieverAws.class);

    private final AmazonS3 s3Client;
    private final String s3BucketName;
    private final String s3Path;
    private final int bufferSize;
    /**
     * Offset of the next byte to request; advanced only in GetNextBytesFromS3Object.
     */
    private long readLocation = 0L;

    /**
     * Allocated on the first NextBytes call and reused afterwards, so a full chunk hands this same
     * array to the caller.
     */
    private byte[] byteBuffer;

    public FileRetrieverAws(final AmazonS3 s3Client, final int bufferSize, final String fileName, final long length, String s3Path, String s3BucketName) {
        super(fileName, null, length, bufferSize);
        this.bufferSize = bufferSize;
        this.s3Client = s3Client;
        this.s3BucketName = s3BucketName;
        this.s3Path = s3Path;
    }

    @Override
    public byte[] NextBytes() throws UserException {
        if (byteBuffer == null)
            byteBuffer = new byte[bufferSize];

        // A reader that has consumed the whole length gets an empty array without any S3 request.
        if (readLocation == GetSize()) {
            return new byte[]{};
        }

        S3Object s3Object = null;

        try {          
            // Ranged request for at most one buffer, starting at the current read location
            final GetObjectRequest req = new GetObjectRequest(s3BucketName, s3Path);
            // The range end is inclusive. With size 10, buffer 4 and readLocation 8 the request is
            // bytes 8 to 9. Math.max keeps the end at 0 when the size is 0.
            req.withRange(readLocation, Math.max(Math.min(GetSize(), readLocation + bufferSize) - 1, 0));
            s3Object = s3Client.getObject(req);                        
            return GetNextBytesFromS3Object(s3Object);
        } catch (UserException ue) {            
            throw ue;   
        } catch (Exception e) {            
            throw new UserException(MessageSupport.Message.PROMSG_FILE_RETRIEVE_FAILED.getCode(),
                    "Error while reading " + GetName() + ": " + e.getMessage(), e);
        } finally {            
            // Runs on success and on failure, so each ranged request's object is released before
            // the next call.
            AwsUtils.SafelyCloseS3Object(s3Object, s3BucketName, s3Path, logger);
            logger.trace("NextBytes: S3 object closed");
        }
    }

    private byte[] GetNextBytesFromS3Object(S3Object s3Object) throws UserException {
        try {                
            final S3ObjectInputStream s3Stream = s3Object.getObjectContent();
            final BufferedInputStream bis = new BufferedInputStream(s3Stream,bufferSize);

            // Single read; may return fewer bytes than the buffer holds
            int nRead = bis.read(this.byteBuffer);
            
            logger.trace("inputStream returned {} bytes while requested for {}", nRead, this.byteBuffer.length);
            
            if (nRead > 0) {
                // A -1 end-of-stream result leaves readLocation untouched.
                readLocation += nRead;
            }

            // A full chunk returns the shared buffer itself, so the caller must finish with it
            // before calling NextBytes again.
            if(nRead == bufferSize)
                return this.byteBuffer;

            // Zero or -1 bytes yields an empty array, which also reads as end of data even when
            // readLocation is still below the size.
            if(nRead <1  )
                return new byte[]{}; 

            // A short read returns a trimmed copy; for example 3 bytes read into a 4-byte buffer
            // gives a new 3-byte array.
            return Arrays.copyOf(this.byteBuffer, nRead);
        }  catch (Exception e) {            
            throw new UserException(MessageSupport.Message.PROMSG_FILE_RETRIEVE_FAILED.getCode(),
                    "Error while reading " + GetName() + ": " + e.getMessage(), e);
        }
    }
}
