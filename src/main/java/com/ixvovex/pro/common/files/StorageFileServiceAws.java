/*
 * Maps local file paths under the data folder onto object keys in an S3 bucket, and builds the
 * storage operations on top of them: uploads, existence checks, sizes, directory markers,
 * directory renames and block-wise read access. Each path goes through s3Path, which lowercases
 * it, turns backslashes into slashes and strips the data folder prefix, so a path outside that
 * folder raises IllegalArgumentException. The bucket name and KMS key id are read from the
 * execution context at each call, and each put and copy asks for server-side encryption with that
 * key. Directories exist only as key prefixes ending in '/', sometimes with a zero-byte marker
 * object.
 */
package com.ixvovex.pro.common.files;

import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.common.utils.AwsUtils;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.aws.ServiceHolderAws;
import com.ixvovex.pro.service.config.ConfigurationService;
import com.ixvovex.pro.service.config.DirectoryStructureService;
import com.ixvovex.pro.storage.retriever.FileRetrieverAbstract;
import com.ixvovex.pro.storage.retriever.FileRetrieverAws;
import com.ixvovex.pro.storage.retriever.FileRetrieverInputStream;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component("storageFileService")
@Profile("AWS")
public class StorageFileServiceAws implements StorageFileService {
    private final Logger logger = LoggerFactory.getLogger(StorageFileServiceAws.class);
    /**
     * Normalized once here, the same way as each incoming path, so the prefix comparison in s3Path
     * ignores case and separator style.
     */
    private final String dataDir;
    private final AmazonS3 s3Client;
    private final ConfigurationService configurationService;

    @Autowired
    public StorageFileServiceAws(ConfigurationService configurationService, DirectoryStructureService directoryStructureService, ServiceHolderAws serviceHolder) {
        this.dataDir = normalizePath(directoryStructureService.getDataFolder());
        this.s3Client = serviceHolder.getS3Client();
        this.configurationService = configurationService;
    }

    @Override
    public void removeFileOrDirectoryAsync(String fullPath) {
    }

    @Override
    public void retrieveFile(String fileToUpload, String destination) {
        // Uploads the local file fileToUpload to the key for destination; any SDK failure
        // propagates to the caller.
        s3Client.putObject(new PutObjectRequest(s3BucketName(), s3Path(destination), new File(fileToUpload))
            .withSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(kmsId())));
    }

    @Override
    public void retrieveFile(String destination, IFileRetriever retriever, StorageCompletionHandler completionHandler) {
        // The stream wraps the retriever and is closed when the block ends, whether the upload
        // succeeds or fails.
        try (FileRetrieverInputStream fris = new FileRetrieverInputStream(retriever)) {
            final long length = retriever.GetSize();
            ObjectMetadata objectMetadata = new ObjectMetadata();
            // The length comes from the retriever and is sent as the upload's content length,
            // since S3 cannot learn it from the stream itself.
            objectMetadata.setContentLength(length);
            // Timing starts just before the upload, so the logged speed covers only the transfer
            // to S3.
            long startTime = System.nanoTime();
            final String name = retriever.GetName();
            s3Client.putObject(new PutObjectRequest(s3BucketName(), s3Path(destination), fris, objectMetadata)
                .withSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(kmsId())));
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
        //make sure we have a '/' at the end, otherwise we risk matching similar files by prefix sm.pro.test->sm.pro.test2
        String fileNameInS3 = s3PathForDirectory(fileNameIn);
        String fileNameOutS3 = s3PathForDirectory(fileNameOut);
        logger.info("renameDirectory: with s3path '{}' -> '{}'", fileNameInS3, fileNameOutS3);
        // The listed keys include the directory marker itself if one exists, so it is copied and
        // deleted along with the rest.
        Set<String> objects = listAllObjects(s3BucketName(), fileNameInS3);
        objects.forEach(key -> {
            // The input prefix always ends in '/', and every listed key starts with it, so
            // cutting it off leaves the path relative to the old directory.
            String newKey = fileNameOutS3 + key.substring(fileNameInS3.length());
            logger.info("Copying {} to {}", key, newKey);
            // Example: moving 'a' to 'b' turns key 'a/x/f.txt' into 'b/x/f.txt'. All copies run
            // before any delete, so if one copy throws, no old object has been removed yet.
            s3Client.copyObject(new CopyObjectRequest(s3BucketName(), key, s3BucketName(), newKey)
                .withSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(kmsId())));
        });

        logger.debug("Copy successful, now deleting old objects");

        //split into batches for deletion
        List<List<String>> batches = Lists.partition(new LinkedList<>(objects), 1000);
        batches.forEach(batch -> {
            DeleteObjectsRequest request = new DeleteObjectsRequest(s3BucketName()).withKeys(batch.toArray(new String[0]));
            s3Client.deleteObjects(request);
        });
    }

    private Set<String> listAllObjects(String bucketName, String prefix) {
        return listAllObjects(bucketName, prefix, null);
    }

    /**
     * Collects every key under prefix, one page per call. For each key ending in '/' other than
     * the prefix itself, it lists again with that key as prefix; a listing without a delimiter
     * already returns nested keys, so the Set absorbs the repeats.
     */
    private Set<String> listAllObjects(String bucketName, String prefix, String marker) {
        Set<String> result = new HashSet<>();
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
            .withBucketName(bucketName)
            .withPrefix(prefix);
        if (marker != null) {
            listObjectsRequest.setMarker(marker);
        }

        ObjectListing listing = s3Client.listObjects(listObjectsRequest);
        listing.getObjectSummaries().forEach(o -> {
            String key = o.getKey();
            //the 'directorymarker' for s3, if such exists, is added but not listed again
            result.add(key);
            if (!key.equals(prefix)) {
                if (key.endsWith("/")) {
                    result.addAll(listAllObjects(bucketName, key));
                }
            }
        });

        // A truncated page means more keys remain; the next page starts after the marker returned
        // with this one.
        if (listing.isTruncated()) {
            //there are more objects to get
            result.addAll(listAllObjects(bucketName, prefix, listing.getNextMarker()));
        }

        return result;
    }

    @Override
    public FileRetrieverAbstract createFileRetriever(String fullPath) throws ServiceException {
        S3Object s3Object = null;
        try {
            // The object is fetched only to read its key and length. Its content stream is aborted
            // and closed right after, and the returned retriever then reads the data itself in
            // blocks of the configured size.
            s3Object = s3Client.getObject(s3BucketName(), s3Path(fullPath));
            String s3FileName = AwsUtils.getFileName(s3Object.getKey());
            long s3FileLength = s3Object.getObjectMetadata().getContentLength();
            AwsUtils.SafelyCloseS3Object(s3Object, s3BucketName(), fullPath, logger);
            logger.info("createFileRetriever for {}, size={}, block size={}", s3FileName, s3FileLength, configurationService.getFileRetrieverBlockSize());
            return new FileRetrieverAws(s3Client, configurationService.getFileRetrieverBlockSize(), s3FileName, s3FileLength, s3Path(fullPath),
                    s3BucketName());
        } catch (Exception e) {
            // Closes the object if getObject returned one before the failure, then rethrows the
            // exception unchanged.
            AwsUtils.SafelyCloseS3Object(s3Object, s3BucketName(), fullPath, logger);
            throw e;
        }
    }

    @Override
    public boolean fileOrDirectoryExists(String fileName) {
        // True when an object with exactly this key exists, or when any key starts with the path
        // plus '/'.
        return fileExists(fileName) || directoryExists(fileName);
    }

    private boolean fileExists(String fileName) {
        return s3Client.doesObjectExist(s3BucketName(), s3Path(fileName));
    }

    private boolean directoryExists(String fileName) {
        // Only the first page of the listing is checked, because all that matters is whether at
        // least one key has the prefix.
        return !s3Client.listObjects(new ListObjectsRequest().withBucketName(s3BucketName()).withPrefix(s3PathForDirectory(fileName))).getObjectSummaries()
                .isEmpty();
    }

    @Override
    public boolean canWrite(String fileName) {
        // No permission is checked here: a path counts as writable exactly when it already exists
        // as a file or a directory.
        return fileOrDirectoryExists(fileName);
    }

    @Override
    public void createDirectoryIfNotExists(String dirName, String permissionString) {
        if (fileOrDirectoryExists(dirName)) {
            //s3 doesn't think in terms of directories, but makes things flat.
            logger.debug("{} already exists", dirName);
            return;
        }

        //directory is nothing more than a marker with zero bytes
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(0);
        //need empty stream
        InputStream emptyContent = new ByteArrayInputStream(new byte[0]);

        // The key ends in '/', e.g. 'acct/reports/', which is the form directoryExists and
        // listAllObjects treat as a directory.
        PutObjectRequest putObjectRequest = new PutObjectRequest(s3BucketName(), s3PathForDirectory(dirName), emptyContent, metadata)
            .withSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(kmsId()));

        s3Client.putObject(putObjectRequest);

    }

    @Override
    public long getFileSize(String fileName) {
        // Reads only the object's metadata, without fetching its content.
        return s3Client.getObjectMetadata(s3BucketName(), s3Path(fileName)).getContentLength();
    }

    /**
     * Example with dataDir '/data': '\Data\Acct\F.TXT' normalizes to '/data/acct/f.txt', the
     * prefix cut leaves '/acct/f.txt', and stripping the leading slash gives the key 'acct/f.txt'.
     * A path equal to dataDir yields an empty key.
     */
    String s3Path(String fileName) {
        String normalized = normalizePath(fileName);
        if (!normalized.startsWith(dataDir)) {
            throw new IllegalArgumentException(String.format("Can't prepare s3 path: file '%s' should be located in dataDir '%s'", fileName, dataDir));
        }
        String s3Path = normalized.substring(dataDir.length());
        while (s3Path.startsWith("/")) { //removing at head leading '/' which expects as separator between bucket name and object key
            s3Path = s3Path.substring(1);
        }
        return s3Path;
    }

    String normalizePath(String path) {
        // Because of the lowercasing, 'A.txt' and 'a.txt' map to the same object key.
        return path.replace("\\", "/").toLowerCase();
    }

    String s3BucketName() {
        // Read from the current execution context on each call, so one bean serves whichever
        // context is active.
        return ExecutionContextManager.getContext().getS3BucketName();
    }

    /**
     * Example: 'acct' becomes 'acct/', and a path that already ends in '/' is returned unchanged.
     */
    String s3PathForDirectory(String fileName) {
        String result = s3Path(fileName);
        if (!result.endsWith("/")) {
            return result + "/";
        }
        return result;
    }

    String kmsId() {
        // Looked up the same way as the bucket name, and passed to each encrypted put and copy.
        return ExecutionContextManager.getContext().getKmsId();
    }
}
