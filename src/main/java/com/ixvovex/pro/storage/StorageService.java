/*
 * Manages a tree of buckets holding objects that each have numbered versions. Bucket, object and
 * version rows live behind the three DAOs, and the version files live under a workspace directory
 * handled by storageFileService. Most public methods open a Spring transaction, call a private ss*
 * helper and pass any DaoException to the inherited wrapDaoException. A path is an array of bucket
 * labels resolved from the top level, and navigateToBucket checks the execute flag (16) on every
 * bucket it passes before the read (4) or write (8) check on the target. Uploads first run
 * ssGetObjectVersionForWriting, then persist the version and copy its file synchronously or
 * asynchronously. Listings page either by offset and maxKeys or by hexadecimal continuation tokens
 * over pages of MAX_ITEMS_PER_REQUEST.
 */
package com.ixvovex.pro.storage;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.PROServer;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.storage.BucketInfosResponse;
import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.armi.storage.LastObjectsVersionInfosResponse;
import com.ixvovex.pro.armi.storage.PROBucketInfo;
import com.ixvovex.pro.armi.storage.PROLastObjectVersionInfo;
import com.ixvovex.pro.armi.storage.PROObjectInfo;
import com.ixvovex.pro.armi.storage.PROObjectVersionInfo;
import com.ixvovex.pro.armi.storage.PROSimpleBucketInfo;
import com.ixvovex.pro.authentication.AuthenticationHelper;
import com.ixvovex.pro.authentication.PermissionService;
import com.ixvovex.pro.authentication.data.Authorization;
import com.ixvovex.pro.authentication.data.Entity;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.common.files.IAzureStorageHelper;
import com.ixvovex.pro.common.files.StorageFileService;
import com.ixvovex.pro.data.dao.IPROStorageBucketDao;
import com.ixvovex.pro.data.dao.IPROStorageObjectDao;
import com.ixvovex.pro.data.dao.IPROStorageObjectVersionDao;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROStorageBucket;
import com.ixvovex.pro.data.entities.PROStorageObject;
import com.ixvovex.pro.data.entities.PROStorageObjectVersion;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.AuthorizationException;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.exceptions.FileException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.logging.security.AuthorizationCheckFailedSecurityEvent;
import com.ixvovex.pro.logging.security.SecurityEventHandler;
import com.ixvovex.pro.service.config.ConfigurationService;
import com.ixvovex.pro.service.storage.StorageManagementService;
import com.ixvovex.pro.service.user.UserService;
import com.ixvovex.pro.storage.retriever.FileRetrieverAbstract;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Backend implementation of the storage service. <br>
 * See the interface {@link IStorageService}
 */

@Component(value = "storageService")
public class StorageService extends LifecycleBeanWithMessageSupport implements IStorageService {

    /**
     * Used only by GetObjectVersion, which registers the new file retriever with the server's core
     * before handing it back to the caller.
     */
    @Inject
    private PROServer proServer;

    /**
     * Bucket lookups take a parent and a label, and a null parent addresses the top level, as the
     * walks in getBucket and bucketExists rely on.
     */
    @Inject
    private IPROStorageBucketDao                   bucketDao;
    @Inject
    private IPROStorageObjectDao                   objectDao;
    @Inject
    private IPROStorageObjectVersionDao            objectVersionDao;
    @Inject
    private ConfigurationService                   configurationService;
    @Inject
    private StorageFileService                     storageFileService;
    @Inject
    private UserService                            userService;

    /**
     * Persists new buckets, objects and versions through its create...Directly methods and returns
     * the stored entities, whose ids the callers then read. It is also handed to the completion
     * handler of asynchronous uploads.
     */
    @Inject
    private StorageManagementService               storageManagementService;
    /**
     * The private check*Access wrappers call this with flag 4 for read, 8 for write and 16 for
     * execute, the same values getFailingAuthVerb maps to words.
     */
    @Inject
    private PermissionService                      permissionService;
    @Inject
    private SecurityEventHandler                   securityEventHandler;

    /**
     * Used only by GetObjectVersionUri to build time-limited SAS URLs for version file paths.
     */
    @Inject
    private IAzureStorageHelper                    azureStorageHelper;

    /**
     * Page size for RequestLastObjectsVersionInfos and RequestBucketInfos. A page holding exactly
     * this many items yields a continuation token for the next offset, and a shorter page ends
     * paging.
     */
    private static final int MAX_ITEMS_PER_REQUEST = 1024;

    /**
     * Listing UserException in rollbackFor makes Spring roll back on it even if it is a checked
     * exception. By default Spring rolls back only on unchecked exceptions and errors.
     */
    @Override
    @Transactional(rollbackFor = {
            UserException.class
    })
    public String CreateBucket(PROTicket ticket, String[] path, String label, List<PROEntityAuthorization> peaList)
            throws UserException {
        EntityAuthorizationList authList = null;
        // An empty list gives the caller's own entity full read, write and execute rights, so a
        // new bucket is never left without authorizations. A non-empty list is used exactly as
        // given, and the caller is not added to it.
        if (peaList.isEmpty()) {
            authList = new EntityAuthorizationList(new Entity(ticket.user.entity), new Authorization(true, true, true));
        } else {
            authList = new EntityAuthorizationList(peaList);
        }
        try {
            return ssCreateBucket(ticket, path, label, authList);
        } catch (DaoException e) {
            // The empty string is returned only if wrapDaoException comes back without throwing. A
            // successful call returns the new bucket's id.
            wrapDaoException(e);
            return "";
        }
    }

    /**
     * Navigating to the parent checks execute on each ancestor, and then read access is checked on
     * the parent. Only a DaoException carrying the OBJECTNEXIST code on the last label means
     * false. A missing intermediate bucket raises the BUCKETNEXISTS ExpectedUserException from
     * getBucket instead of returning false. The path needs at least one label, because the last
     * element is indexed.
     */
    @Override
    public boolean ExistsBucket(PROTicket ticket, String[] bucketPath) throws UserException {
        try {
            PROStorageBucket parentBucket = navigateToParentBucket(ticket, bucketPath);
            checkBucketReadAccess(ticket, parentBucket);
            // The returned bucket is discarded. The lookup serves only as an existence probe that
            // throws when the label is missing.
            bucketDao.getBucket(parentBucket, bucketPath[bucketPath.length - 1]);
            return true;
        } catch (DaoException e) {
            if (e.getErrorCode() == MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode()) {
                return false;
            } else {
                wrapDaoException(e);
                return false;
            }
        }
    }

    @Override
    @Transactional(rollbackFor = {
            UserException.class
    })
    public int DeleteBucket(PROTicket ticket, String[] path) throws UserException {
        // Success comes back as 0 from ssDeleteBucket. The initial 1 survives only when
        // wrapDaoException returns normally, and UpdateBucket, RenameBucket, UpdateObject and
        // RenameObject follow the same convention.
        int returnCode = 1;
        try {
            returnCode = ssDeleteBucket(ticket, path);
        } catch (DaoException e) {
            wrapDaoException(e);
        }
        return returnCode;
    }

    @Override
    @Transactional(rollbackFor = {
            UserException.class
    })
    public int UpdateBucket(PROTicket ticket, String[] path, List<PROEntityAuthorization> peaList) throws UserException {
        int returnCode = 1;
        try {
            // Unlike create, an empty peaList here replaces the bucket's authorizations with an
            // empty list, and no default owner entry is added.
            returnCode = ssUpdateBucket(ticket, path, new EntityAuthorizationList(peaList));
        } catch (DaoException e) {
            wrapDaoException(e);
        }
        return returnCode;
    }

    @Override
    @Transactional(rollbackFor = {
            UserException.class
    })
    public int RenameBucket(PROTicket ticket, String[] path, String oldLabel, String newLabel) throws UserException {
        int returnCode = 1;
        try {
            returnCode = ssRenameBucket(ticket, path, oldLabel, newLabel);
        } catch (DaoException e) {
            wrapDaoException(e);
        }
        return returnCode;
    }

    @Override
    @Transactional(readOnly = true)
    public IFileRetriever GetObjectVersion(PROTicket ticket, String id) throws UserException {
        logger.info("GetObjectVersion(ticket, '" + id + "')");
        String objectVersionPath = getObjectVersionPath(ticket, id);
        FileRetrieverAbstract fileRetriever = storageFileService.createFileRetriever(objectVersionPath);
        proServer.getArmiCore().activate(fileRetriever);
        return fileRetriever;
    }

    @Override
    @Transactional(readOnly = true)
    public String[] GetObjectVersionUri(PROTicket ticket, String[] ids) throws UserException {
        // Each result index matches the id at the same index. An id that fails its lookup or
        // access check throws and aborts the whole call, so callers never receive a partly filled
        // array.
        String[] sasUrls = new String[ids.length];

        for (int i = 0; i < ids.length; i++) {
            String objectVersionPath = getObjectVersionPath(ticket, ids[i]);

            // the SAS URL expires after one day
            long secondsToExpire = 86400L;
            String sasUrl = azureStorageHelper.createSasURL(objectVersionPath, secondsToExpire);

            sasUrls[i] = sasUrl;
        }

        return sasUrls;
    }

    /**
     * REQUIRES_NEW suspends any surrounding transaction and commits or rolls back this upload on
     * its own. The caller's later failure therefore does not undo a completed local upload.
     */
    @Override
    @Transactional(rollbackFor = {
            UserException.class
    }, propagation = Propagation.REQUIRES_NEW)
    public String PutObjectVersionLocal(PROTicket ticket, String[] path, String label, String fileName,
            List<PROEntityAuthorization> peaList, String sourceFilePath) throws UserException {
        logger.info("PutObjectVersionLocal from " + sourceFilePath + " to " + Arrays.toString(path) + "/" + label + "/"
                + fileName);
        String objectVersionId = null;
        EntityAuthorizationList authList = null;
        if (peaList.isEmpty()) {
            authList = new EntityAuthorizationList(new Entity(ticket.user.entity), new Authorization(true, true, true));
        } else {
            authList = new EntityAuthorizationList(peaList);
        }
        try {
            // The version's recorded size is the length of the source file, taken before the copy.
            // java.io.File.length() yields 0 for a path that does not exist.
            PROStorageObjectVersion objectVersion = ssGetObjectVersionForWriting(ticket, path, label, fileName,
                    authList, new File(sourceFilePath).length());
            // This copy runs synchronously, so by the time the id is returned the file is in the
            // workspace. PutObjectVersion instead only starts an asynchronous transfer.
            objectVersionId = ssPutObjectVersionLocal(objectVersion, sourceFilePath);
        } catch (DaoException ex) {
            wrapDaoException(ex);
        }
        // Null is returned only when wrapDaoException returns normally after a DaoException.
        return objectVersionId;
    }

    @Override
    @Transactional(rollbackFor = {
            UserException.class
    })
    public String PutObjectVersion(PROTicket ticket, String[] path, String label, String fileName,
            List<PROEntityAuthorization> peaList, IFileRetriever retriever) throws UserException {

        // Authorization defaults match CreateBucket: an empty peaList grants the caller full
        // rights on a newly created object. On an existing object the list has no effect, because
        // ssGetObjectVersionForWriting reuses that object unchanged.
        logger.info("Creating {} for {}", fileName, StringUtils.join(path, "/") + ": " + label);

        EntityAuthorizationList authList = null;
        if (peaList.isEmpty()) {
            authList = new EntityAuthorizationList(new Entity(ticket.user.entity), new Authorization(true, true, true));
        } else {
            authList = new EntityAuthorizationList(peaList);
        }
        try {
            // The size comes from the retriever before any data is transferred, so the stored size
            // reflects what the client announced.
            PROStorageObjectVersion objectVersion = ssGetObjectVersionForWriting(ticket, path, label, fileName,
                    authList, retriever.GetSize());
            return ssPutObjectVersion(objectVersion, retriever);
        } catch (TimeOutException e) {
            logger.error("timeout during retrieval of '" + fileName + "'");
            throw new ServiceException(MessageSupport.Message.PROMSG_PROS_ERR.getCode(),
                    "timeout during retrieval of '" + fileName + "'");
        } catch (FileException e) {
            logger.error("File service could not create {}", fileName);
            throw new ServiceException(e.getErrorCode(),
                    messageSource.getMessage(e.getMessageObject(), e.getMessageParts()));
        } catch (DaoException ex) {
            throw createServiceException(ex);
        }
    }

    /**
     * Ids without a stored version, or whose version has no object, are skipped without error. A
     * DaoException on one id is collected and the loop moves on to the next. If any were
     * collected, a single ServiceException listing all their messages is thrown after the loop.
     */
    @Override
    @Transactional
    public int DeleteObjectVersion(PROTicket ticket, String[] ids) throws UserException {
        StringBuilder errors = new StringBuilder();

        for (String id : ids) {
            if (!objectVersionExists(id)) {
                continue;
            }
            try {
                PROStorageObjectVersion objectVersion = objectVersionDao.find(id);
                PROStorageObject object = objectVersion.getObject();
                PROStorageBucket parentBucket = object.getBucket();

                // The owning bucket needs execute and write access, and the object itself needs
                // write access, before anything is deleted.
                checkNavigableToBucket(ticket, parentBucket);
                checkBucketWriteAccess(ticket, parentBucket);
                checkObjectWriteAccess(ticket, object);

                // The row is deleted first, and the path is then computed from the still-loaded
                // entity. Computing it also creates the object directory if that is missing, as
                // getObjectVersionPath does.
                objectVersionDao.delete(id);

                String objectVersionPath = getObjectVersionPath(objectVersion);
                // The file is removed asynchronously, so it may still be on disk for a moment
                // after this method returns.
                storageFileService.removeFileOrDirectoryAsync(objectVersionPath);

                // When no version references the object any more, the object row is deleted as
                // well. For example, deleting the only version of an object also removes the
                // object.
                PROStorageObjectVersion lastVersion = objectVersionDao.getLastVersionReference(object);
                if (lastVersion == null) { // object is no longer referenced
                    objectDao.delete(object.getId());
                }
            } catch (DaoException e) {
                errors.append(e.getMessage());
                errors.append("\n");
            }
        }
        if (errors.length() > 0) {
            throw new ServiceException(MessageSupport.Message.PROMSG_PROS_DELVERSIONERROR.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_DELVERSIONERROR, errors.toString()));
        }
        logger.debug(messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_DELVERSIONOK));
        return 0;
    }

    /**
     * Works like ExistsBucket, except that the last label is looked up as an object inside the
     * parent bucket. The parent needs read access and every bucket above it needs execute access.
     */
    @Override
    public boolean ExistsObject(PROTicket ticket, String[] path) throws UserException {
        try {
            PROStorageBucket parentBucket = navigateToParentBucket(ticket, path);
            checkBucketReadAccess(ticket, parentBucket);
            objectDao.getObject(parentBucket, path[path.length - 1]);
            return true;
        } catch (DaoException e) {
            if (e.getErrorCode() == MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode()) {
                return false;
            } else {
                wrapDaoException(e);
                return false;
            }
        }
    }

    /**
     * Any exception, including a failed lookup or a null result from find, counts as "does not
     * exist" and is only logged at debug level. A version whose object is null also counts as
     * absent.
     */
    private boolean objectVersionExists(String id) {
        try {
            PROStorageObjectVersion objectVersion = objectVersionDao.find(id);
            return objectVersion.getObject() != null;
        } catch (Exception e) {
            logger.debug("Object with id={} could not be found in the database", id);
            return false;
        }
    }

    /**
     * The target bucket already had execute checked by navigateToBucket and gets it checked again,
     * then write on both the bucket and the object. The version rows are deleted before the object
     * row, so no version is left pointing at a deleted object. The object's directory is removed
     * asynchronously after the database changes.
     */
    @Override
    @Transactional
    public int DeleteObjectAllVersions(PROTicket ticket, String[] path, String label) throws UserException {
        int returnCode = 1;
        try {
            PROStorageBucket parentBucket = navigateToBucket(ticket, path);
            checkNavigableToBucket(ticket, parentBucket);
            checkBucketWriteAccess(ticket, parentBucket);

            PROStorageObject object = objectDao.getObject(parentBucket, label);
            checkObjectWriteAccess(ticket, object);

            objectVersionDao.deleteAll(object);
            objectDao.delete(object.getId());

            // The path is computed after the rows are deleted, from the in-memory entity, which
            // still carries its bucket and label.
            String objectPath = object.getWorkspacePath(getWorkspaceValue(), File.separator);
            storageFileService.removeFileOrDirectoryAsync(objectPath);
            logger.debug(messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_DELALLVERSIONOK));
            returnCode = 0;
        } catch (DaoException e) {
            wrapDaoException(e);
        }
        return returnCode;
    }

    @Override
    @Transactional(rollbackFor = {
            UserException.class
    })
    public int UpdateObject(PROTicket ticket, String[] path, String label, List<PROEntityAuthorization> peaList)
            throws UserException {
        // An empty peaList clears all of the object's authorizations. No default entry for the
        // caller is added, unlike the upload methods.
        EntityAuthorizationList authList = new EntityAuthorizationList(peaList);
        int returnCode = 1;
        try {
            returnCode = ssUpdateObject(ticket, path, label, authList);
        } catch (DaoException e) {
            wrapDaoException(e);
        }
        return returnCode;
    }

    @Override
    @Transactional(rollbackFor = {
            UserException.class
    })
    public int RenameObject(PROTicket ticket, String[] path, String oldLabel, String newLabel) throws UserException {
        int returnCode = 1;
        try {
            returnCode = ssRenameObject(ticket, path, oldLabel, newLabel);
        } catch (DaoException e) {
            wrapDaoException(e);
        }
        return returnCode;
    }

    @Override
    @Transactional(readOnly = true)
    public String[] ListBuckets(PROTicket ticket, String[] path, int maxKeys, int offset) throws UserException {
        String[] bucketLabels = new String[0];
        try {
            bucketLabels = ssListBuckets(ticket, path, maxKeys, offset);
        } catch (DaoException e) {
            wrapDaoException(e);
        }
        return bucketLabels;
    }

    @Override
    @Transactional(readOnly = true)
    public String[] ListObjects(PROTicket ticket, String[] path, int maxKeys, int offset) throws UserException {
        String[] objectLabels = new String[0];
        try {
            objectLabels = ssListObjects(ticket, path, maxKeys, offset);
        } catch (DaoException e) {
            // A missing path element is reported as an ExpectedUserException with the localized
            // DAO message instead of being passed to wrapDaoException.
            if (e.getErrorCode() == MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode()) {
                throw new ExpectedUserException(e.getErrorCode(),
                        messageSource.getMessage(e.getMessageObject(), e.getMessageParts()), e);
            }
            wrapDaoException(e);
        }
        return objectLabels;
    }

    @Override
    @Transactional(readOnly = true)
    public String[] ListVersions(PROTicket ticket, String[] path, String label, int maxKeys, int offset)
            throws UserException {
        String[] objectVersionIds = new String[0];
        try {
            objectVersionIds = ssListVersions(ticket, path, label, maxKeys, offset);
        } catch (DaoException e) {
            wrapDaoException(e);
        }
        return objectVersionIds;
    }

    @Override
    @Transactional(readOnly = true)
    public List<PROBucketInfo> GetBucketInfo(PROTicket ticket, String[] path, String[] label) throws UserException {
        List<PROBucketInfo> bucketInfoList = new ArrayList<>();
        try {
            bucketInfoList = ssGetBucketInfo(ticket, path, label);
        } catch (DaoException e) {
            wrapDaoException(e);
        }
        return bucketInfoList;
    }

    @Override
    @Transactional(readOnly = true)
    public List<PROObjectInfo> GetObjectInfo(PROTicket ticket, String[] path, String[] label) throws UserException {
        List<PROObjectInfo> objectInfoList = new ArrayList<>();
        try {
            objectInfoList = ssGetObjectInfo(ticket, path, label);
        } catch (DaoException e) {
            wrapDaoException(e);
        }
        return objectInfoList;
    }

    /**
     * Not marked read-only, because fileSize may measure a file on disk and write the size back to
     * the version row. rollbackFor covers that update.
     */
    @Override
    @Transactional(rollbackFor = {
            UserException.class
    })
    public List<PROObjectVersionInfo> GetVersionInfo(PROTicket ticket, String[] ids) throws UserException {
        try {
            return ssGetVersionInfo(ticket, ids);
        } catch (FileException e) {
            throw new ServiceException(e.getErrorCode(),
                    messageSource.getMessage(e.getMessageObject(), e.getMessageParts()), e);
        }
    }

    /**
     * Every check wrapper passes one flag and the target entity to permissionService, which
     * decides against the ticket. Write is 8, read is 4 and execute is 16.
     */
    private void checkBucketWriteAccess(PROTicket ticket, PROStorageBucket bucket) throws ExpectedUserException {
        permissionService.checkPermission(8, bucket, ticket);
    }

    private void checkBucketReadAccess(PROTicket ticket, PROStorageBucket bucket) throws ExpectedUserException {
        permissionService.checkPermission(4, bucket, ticket);
    }

    private void checkBucketExecuteAccess(PROTicket ticket, PROStorageBucket bucket) throws ExpectedUserException {
        permissionService.checkPermission(16, bucket, ticket);
    }

    private void checkObjectWriteAccess(PROTicket ticket, PROStorageObject object) throws ExpectedUserException {
        permissionService.checkPermission(8, object, ticket);
    }

    private void checkObjectReadAccess(PROTicket ticket, PROStorageObject object) throws ExpectedUserException {
        permissionService.checkPermission(4, object, ticket);
    }

    private String ssCreateBucket(PROTicket ticket, String[] path, String label, EntityAuthorizationList authList)
            throws UserException, DaoException {
        // The label is trimmed before the uniqueness check and before it is stored, so " reports"
        // and "reports" count as the same bucket.
        label = label.trim();
        logger.info("CreateBucket: " + label);

        // navigate to parent
        PROStorageBucket parentBucket = null;
        // An empty path resolves to an unsaved placeholder bucket that stands for the top level.
        // Write access is then checked against that placeholder, and the placeholder becomes the
        // new bucket's parent.
        parentBucket = navigateToBucket(ticket, path);

        checkBucketWriteAccess(ticket, parentBucket);

        // Check bucket label uniqueness
        if (bucketDao.exists(parentBucket, label)) {
            logger.debug("Bucket with label '{}' already exists for parent {}", label, parentBucket.getId());
            throw new ExpectedUserException(MessageSupport.Message.PROMSG_PROS_BUCKETEXISTS.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_ERR),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_BUCKETEXISTS, label));
        }

        PROStorageBucket bucket = new PROStorageBucket();
        bucket.setLabel(label);
        bucket.setAuthorization(authList.encode());
        // The creation date is stored as text in the pattern yyyy-MM-dd HH:mm:ss, using the JVM's
        // default time zone.
        bucket.setDateCreated(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        bucket.setOwnerId(ticket.user.entity);
        bucket.setParent(parentBucket);

        // Create the bucket through the storage management service
        bucket = storageManagementService.createPROStorageBucketDirectly(bucket);

        String objectPath = bucket.getWorkspacePath(getWorkspaceValue(), File.separator);
        try {
            // The bucket's directory is created with owner rwx and group/other r-x permissions. An
            // IOException becomes a ServiceException naming the path, and rollbackFor on
            // CreateBucket then covers the already-inserted row.
            storageFileService.createDirectoryIfNotExists(objectPath, "rwxr-xr-x");
        } catch (IOException e) {
            throw new ServiceException(MessageSupport.Message.PROMSG_STORAGE_FOLDER_CREATE_ERROR.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_STORAGE_FOLDER_CREATE_ERROR, objectPath,
                            e.getMessage()),
                    e);
        }
        return bucket.getId();
    }

    /**
     * Removes a bucket and, depth first, all of its sub-buckets from the database.
     *
     * @param bucket
     */
    private void recursiveDeleteBucketsDB(PROStorageBucket bucket) throws DaoException {
        // Children are deleted before their parent, so a bucket row is never removed while
        // sub-bucket rows still reference it. For a tree a/b/c the deletes run in the order c, b,
        // a.
        for (PROStorageBucket subBucket : bucketDao.getBuckets(bucket)) {
            recursiveDeleteBucketsDB(subBucket);
        }

        bucketDao.delete(bucket);
    }

    /**
     * Modification rights come from write access on the parent bucket. The bucket's own
     * authorizations are not consulted here. Execute on the ancestors is checked during
     * navigation.
     */
    private PROStorageBucket verifyCanModifyBucket(PROTicket ticket, String[] path) throws UserException, DaoException {
        PROStorageBucket parentBucket = navigateToParentBucket(ticket, path);
        checkBucketWriteAccess(ticket, parentBucket);

        return bucketDao.getBucket(parentBucket, path[path.length - 1]);
    }

    private int ssDeleteBucket(PROTicket ticket, String[] path) throws UserException, DaoException {
        // Only the top-level buckets named UserData and PublicData are protected. A bucket with
        // either name deeper in the tree, for example ["x","UserData"], can be deleted.
        if (path.length == 1 && ("UserData".equals(path[0]) || "PublicData".equals(path[0])))
            throw new ExpectedUserException(MessageSupport.Message.PROMSG_PROS_DELSYSBUCK.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_ERR),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_DELSYSBUCK));

        PROStorageBucket bucket = verifyCanModifyBucket(ticket, path);

        // The directory path is captured while the bucket is still loaded, before the database
        // delete. The files are removed only after the rows are gone.
        String storagePath = bucket.getWorkspacePath(getWorkspaceValue(), File.separator);

        recursiveDeleteBucketsDB(bucket);

        storageFileService.removeFileOrDirectoryAsync(storagePath);

        return 0;
    }

    private int ssUpdateBucket(PROTicket ticket, String[] path, EntityAuthorizationList authList) throws UserException,
            DaoException {
        PROStorageBucket bucket = verifyCanModifyBucket(ticket, path);

        // The encoded list replaces the previous authorization value completely; it is not merged
        // with the old entries.
        bucket.setAuthorization(authList.encode());
        bucketDao.update(bucket);
        logger.debug(messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_UPDTBUCKOK));
        return 0;
    }

    private int ssRenameBucket(PROTicket ticket, String[] path, String oldLabel, String newLabel) throws UserException,
            DaoException {
        // The bucket being renamed is always the last element of path. oldLabel is only logged and
        // plays no part in the lookup.
        newLabel = newLabel.trim();
        logger.info("RenameBucket: " + oldLabel + " -> " + newLabel);

        PROStorageBucket bucket = verifyCanModifyBucket(ticket, path);

        PROStorageBucket parent = bucket.getParent();

        // Uniqueness is checked among the siblings under the bucket's own parent, using the
        // trimmed new label.
        if (bucketDao.exists(parent, newLabel)) {
            logger.debug("Bucket with label '{}' already exists for parent {}", newLabel, parent.getId());
            throw new ExpectedUserException(MessageSupport.Message.PROMSG_PROS_BUCKETEXISTS.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_ERR),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_BUCKETEXISTS, newLabel));
        }

        // The workspace root is read once, so the old and new directory paths share the same root.
        // The old path is taken before setLabel and the new one after.
        String workspace = getWorkspaceValue();
        String oldObjectPath = bucket.getWorkspacePath(workspace, File.separator);

        bucket.setLabel(newLabel);
        bucketDao.update(bucket);

        String newObjectPath = bucket.getWorkspacePath(workspace, File.separator);
        // The row is updated before the directory is renamed. If the rename throws, the
        // transaction's rollbackFor decides whether the label change persists.
        storageFileService.renameDirectory(oldObjectPath, newObjectPath);
        logger.debug(messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_RENAMEBUCKOK));

        return 0;
    }

    /**
     * Read access is checked on the listed bucket itself, and execute was checked on it and on
     * every ancestor during navigation.
     */
    private String[] ssListBuckets(PROTicket ticket, String[] path, int maxKeys, int offset) throws UserException,
            DaoException {
        logger.debug("ListBuckets");
        PROStorageBucket parentBucket = navigateToBucket(ticket, path);

        checkBucketReadAccess(ticket, parentBucket);

        List<String> bucketLabels = new ArrayList<>();
        for (PROStorageBucket bucket : bucketDao.getBuckets(parentBucket, offset, maxKeys)) {
            bucketLabels.add(bucket.getLabel());
        }
        return bucketLabels.toArray(new String[bucketLabels.size()]);
    }

    private List<PROBucketInfo> ssGetBucketInfo(PROTicket ticket, String[] path, String[] labels) throws UserException,
            DaoException {

        logger.debug("GetBucketInfo");
        List<PROBucketInfo> infoList = new ArrayList<>();

        // getBucket turns a missing last path element into a "path does not exist"
        // ExpectedUserException. No read check on the bucket is made beyond the execute checks
        // done while navigating.
        PROStorageBucket parentBucket = getBucket(ticket, path);

        for (String label : labels) {
            PROBucketInfo info = new PROBucketInfo();
            // defaults
            info.label = label;
            // An objects count of -1 together with an empty path marks a label that could not be
            // resolved. Such entries are still returned, so the result always has one entry per
            // requested label.
            info.objects = -1;
            info.authorization = new ArrayList<>();
            info.path = new String[] {};

            try {
                PROStorageBucket bucket = bucketDao.getBucket(parentBucket, label);
                info.id = bucket.getId();
                info.createDate = bucket.getDateCreated();
                info.authorization = EntityAuthorizationList.createPROEntityAuthorizationList(bucket.getAuthorization());

                List<String> pathList = new ArrayList<>(Arrays.asList(path));
                pathList.add(label);
                // The returned path is the parent path with the label appended. For example,
                // ["a","b"] with label "c" gives ["a","b","c"].
                info.path = pathList.toArray(new String[(path.length + 1)]);

                // The long count from the DAO is narrowed to int. If this lookup fails, the entry
                // keeps its id and date but its objects count stays -1.
                info.objects = (int) objectDao.getObjectsCount(bucket);
            } catch (DaoException e) {
            }

            infoList.add(info);
        }

        return infoList;
    }

    /**
     * Only a DaoException carrying the OBJECTNEXIST code is converted into an
     * ExpectedUserException. Every other DaoException propagates unchanged.
     */
    private PROStorageBucket getBucket(PROTicket ticket, String[] path) throws UserException, DaoException {
        try {
            return navigateToBucket(ticket, path);
        } catch (DaoException dex) {
            if (dex.getErrorCode() == MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode()) {
                throw new ExpectedUserException(MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode(),
                        "path does not exist");
            } else {
                throw dex;
            }
        }

    }

    /**
     * Find the bucket that matches the path provided. Throws an exception when it can't be found.
     *
     * @param path
     * @return PROStorageBucket
     * @throws DaoException
     * @throws ServiceException
     * @throws UserException
     */
    private PROStorageBucket navigateToBucket(PROTicket ticket, String... path) throws DaoException,
            ServiceException, UserException {
        // Every bucket along the path, including the target itself, is checked with the execute
        // flag 16. For example, ["a","b","c"] becomes getBucket(ticket, 16, "c", "a", "b").
        if (gettingRootBucket(path)) {
            return new PROStorageBucket();
        }
        return getBucket(ticket, 16, path[path.length - 1],
                Arrays.copyOfRange(path, 0, (path.length - 1)));
    }

    /**
     * Drops the last label and navigates to what remains. For example, ["a","b"] resolves bucket
     * "a". A one-element path resolves to the top-level placeholder, because navigateToBucket
     * receives an empty array.
     */
    private PROStorageBucket navigateToParentBucket(PROTicket ticket, String... path) throws DaoException,
            ServiceException, UserException {
        if (gettingRootBucket(path)) {
            return new PROStorageBucket();
        }
        return navigateToBucket(ticket, Arrays.copyOfRange(path, 0, (path.length - 1)));
    }

    /**
     * The top level has no row. Callers get a fresh PROStorageBucket whose id is unset, which also
     * ends the recursive walk in checkNavigableToBucket.
     */
    private static boolean gettingRootBucket(String[] path) {
        return path.length == 0;
    }

    /**
     * Flag values other than 4, 8 and 16 fall back to the execute message code, and
     * getFailingAuthVerb likewise falls back to "execute".
     */
    private static int getFailingAuthMessageCode(int authorizationFlags) {
        switch (authorizationFlags) {
        case 4:
            return MessageSupport.Message.PROMSG_PROS_NOAUTHBUCK_R.getCode();
        case 8:
            return MessageSupport.Message.PROMSG_PROS_NOAUTHBUCK_W.getCode();
        case 16:
            return MessageSupport.Message.PROMSG_PROS_NOAUTHBUCK_X.getCode();
        default:
            return MessageSupport.Message.PROMSG_PROS_NOAUTHBUCK_X.getCode();
        }
    }

    private static String getFailingAuthVerb(int authorizationFlags) {
        switch (authorizationFlags) {
        case 4:
            return "read";
        case 8:
            return "write";
        case 16:
            return "execute";
        default:
            return "execute";
        }
    }

    /**
     * Navigates along the given path to the bucket with the given label, checking the requested
     * access on every bucket along the way.
     *
     * @param path
     * @return
     * @throws DaoException
     */
    @Override
    public PROStorageBucket getBucket(PROTicket ticket, int authorizationFlags, String label, String... path)
            throws DaoException, UserException {
        // The walk starts at the top level, represented by a null parent. Each intermediate part
        // is first checked with exists, so a missing part gives BUCKETNEXISTS with the full path
        // in the message. It is then fetched and access-checked with the requested flags.
        PROStorageBucket parentBucket = null;
        for (String pathPart : path) {
            if (bucketDao.exists(parentBucket, pathPart) == false) {
                throw new ExpectedUserException(MessageSupport.Message.PROMSG_PROS_BUCKETNEXISTS.getCode(),
                        "while navigating to '" + StringUtils.join(path, "/") + "/" + label + "': '" + pathPart
                                + "' does not exist");
            }
            parentBucket = bucketDao.getBucket(parentBucket, pathPart);
            checkAccess(ticket, authorizationFlags, label, parentBucket, pathPart, path);
        }

        // The final label is fetched without an exists check, so a missing target surfaces as the
        // DAO's own exception, which callers test for the OBJECTNEXIST code. With an empty path,
        // the loop is skipped and the label is looked up at the top level.
        PROStorageBucket theBucket = bucketDao.getBucket(parentBucket, label);
        checkAccess(ticket, authorizationFlags, label, theBucket, label, path);

        return theBucket;
    }

    /**
     * The parameter named parentBucket is the bucket actually being checked. Only its stored
     * authorization value is compared against the ticket for the requested flags.
     */
    private void checkAccess(PROTicket ticket, int authorizationFlags, String label,
            PROStorageBucket parentBucket, String pathPart, String[] path)
            throws AuthorizationException {
        if (!AuthenticationHelper
                .hasAccess(authorizationFlags, parentBucket.getAuthorization(), ticket)) {
            int code = getFailingAuthMessageCode(authorizationFlags);
            String msg = "while navigating to '" + StringUtils.join(path, "/") + "/" + label + "': '" + pathPart
                    + "' does not have the '"
                    + getFailingAuthVerb(authorizationFlags) + "' permission";

            // The failed check is reported to the security event handler before the
            // AuthorizationException is thrown, so every denial during navigation is recorded.
            securityEventHandler.handleEvent(
                    new AuthorizationCheckFailedSecurityEvent(
                            messageSource.getMessage(MessageSupport.Message.PROMSG_PROAI_AUTHERR), msg));
            throw new AuthorizationException(code,
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROAI_AUTHERR), msg);
        }
    }

    /**
     * Any DaoException, including a missing path element, turns into false. Authorization failures
     * during navigation are still thrown. No read check is made, only execute along the path.
     */
    @Override
    public boolean objectExists(PROTicket ticket, String[] path, String label) throws UserException {
        try {
            PROStorageBucket parentBucket = navigateToBucket(ticket, path);
            return objectDao.exists(parentBucket, label);
        } catch (DaoException e) {
        }

        return false;
    }

    private int ssUpdateObject(PROTicket ticket, String[] path, String label, EntityAuthorizationList authList)
            throws UserException, DaoException {
        logger.info("UpdateObject: " + label);
        PROStorageBucket parentBucket = navigateToBucket(ticket, path);

        // Write access is required on the containing bucket and on the object itself before the
        // authorization value is replaced.
        checkBucketWriteAccess(ticket, parentBucket);

        PROStorageObject object = objectDao.getObject(parentBucket, label);
        checkObjectWriteAccess(ticket, object);
        object.setAuthorization(authList.encode());
        objectDao.update(object);

        logger.debug(messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_UPDTOBJOK));
        return 0;
    }

    /**
     * The object is looked up by oldLabel, unlike ssRenameBucket, and the new label is checked for
     * a clash inside the same bucket. The old directory path is captured before the label changes,
     * and the rename on disk follows the row update.
     */
    private int ssRenameObject(PROTicket ticket, String[] path, String oldLabel, String newLabel) throws UserException,
            DaoException {
        logger.info("RenameObject: " + oldLabel + " -> " + newLabel);
        PROStorageBucket parentBucket = navigateToBucket(ticket, path);

        checkBucketWriteAccess(ticket, parentBucket);

        PROStorageObject object = objectDao.getObject(parentBucket, oldLabel);
        checkObjectWriteAccess(ticket, object);

        if (objectDao.exists(parentBucket, newLabel)) {
            logger.debug("Object with label '{}' already exists for bucket {}}", newLabel, parentBucket.getId());
            throw new ExpectedUserException(MessageSupport.Message.PROMSG_PROS_OBJEXISTS.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_ERR),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_OBJEXISTS, newLabel));
        }

        String workspace = getWorkspaceValue();
        String oldObjectPath = object.getWorkspacePath(workspace, File.separator);

        object.setLabel(newLabel);
        objectDao.update(object);

        String newObjectPath = object.getWorkspacePath(workspace, File.separator);
        storageFileService.renameDirectory(oldObjectPath, newObjectPath);

        logger.debug(messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_RENAMEOBJOK));
        return 0;
    }

    private String[] ssListObjects(PROTicket ticket, String[] path, int maxKeys, int offset) throws UserException,
            DaoException {
        // Read is checked on the containing bucket only. Per-object authorizations do not filter
        // the listed labels.
        PROStorageBucket parentBucket = navigateToBucket(ticket, path);

        checkBucketReadAccess(ticket, parentBucket);

        List<String> objectLabels = new ArrayList<>();
        for (PROStorageObject object : objectDao.getObjects(parentBucket, offset, maxKeys)) {
            objectLabels.add(object.getLabel());
        }
        return objectLabels.toArray(new String[objectLabels.size()]);
    }

    private List<PROObjectInfo> ssGetObjectInfo(PROTicket ticket, String[] path, String[] labels)
            throws UserException, DaoException {
        logger.trace("ssGetObjectInfo( ticket = '...', path = [{}], labels = [{}])",
                StringUtils.join(path, ","),
                StringUtils.join(labels, ","));

        // get the parent bucket
        PROStorageBucket parentBucket = getBucket(ticket, path);
        // Unlike ssGetBucketInfo, read access on the containing bucket is checked before any
        // object is described.
        checkBucketReadAccess(ticket, parentBucket);

        List<PROObjectInfo> infoList = new ArrayList<>();

        for (String label : labels) {
            PROObjectInfo info = new PROObjectInfo();
            // defaults
            info.id = label;
            info.label = label;
            info.fileName = "";
            info.type = "";
            info.versions = -1;
            info.authorization = new ArrayList<>();
            info.path = new String[] {};

            try {
                PROStorageObject object = objectDao.getObject(parentBucket, label);
                info.id = object.getId();
                info.authorization = EntityAuthorizationList.createPROEntityAuthorizationList(object.getAuthorization());

                List<String> pathList = new ArrayList<>(Arrays.asList(path));
                pathList.add(label);
                info.path = pathList.toArray(new String[(path.length + 1)]);

                info.fileName = object.getFileName();
                // the type is always reported as a generic binary stream
                info.type = "application/octet-stream";

                // The version count and the last version are read separately. An object with no
                // versions gets an empty lastVersionID rather than null.
                info.versions = this.objectVersionDao.countAll(object).intValue();

                PROStorageObjectVersion lastVersion = objectVersionDao.getLastVersionReference(object);
                info.lastVersionID = (lastVersion == null) ? "" : lastVersion.getId();
            } catch (DaoException ignored) {
                logger.debug("{}", ignored);
            }

            infoList.add(info);
        }
        logger.debug(messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_INFOOBJOK));
        return infoList;
    }

    private String[] ssListVersions(PROTicket ticket, String[] path, String label, int maxKeys, int offset)
            throws UserException, DaoException {
        PROStorageBucket parentBucket = navigateToBucket(ticket, path);
        PROStorageObject object = objectDao.getObject(parentBucket, label);
        // Read is checked on the object itself. The containing bucket is covered only by the
        // execute checks made during navigation.
        checkObjectReadAccess(ticket, object);

        List<String> objectVersions = new ArrayList<>();
        // Version ids are returned in the order the DAO's getAll gives them, paged by offset and
        // maxKeys.
        for (PROStorageObjectVersion objectVersion : objectVersionDao.getAll(object, offset, maxKeys)) {
            objectVersions.add(objectVersion.getId());
        }

        return objectVersions.toArray(new String[objectVersions.size()]);
    }

    /**
     * Verifies that we have execute access on the bucket itself.
     *
     * @param ticket
     *            the ticket of the user trying to access the bucket
     * @param bucket
     *            the bucket we want to try accessing
     *
     * @see #checkNavigableToBucket(PROTicket, PROStorageBucket, boolean)
     */
    private void checkNavigableToBucket(PROTicket ticket, PROStorageBucket bucket) throws ExpectedUserException {
        // The single-argument form checks only the given bucket, not its ancestors. Callers
        // arriving by version id use this form, because they never walk the path from the top.
        checkNavigableToBucket(ticket, bucket, false);
    }

    /**
     * Verifies that we have execute access on the bucket and, if requested, on each of its
     * ancestors up to the root.
     *
     * @param ticket
     *            the ticket of the user trying to access the bucket
     * @param bucket
     *            the bucket we want to try accessing
     * @param recursive
     *            whether to check the access of the bucket's ancestors as well
     *
     * @see #checkNavigableToBucket(PROTicket, PROStorageBucket)
     */
    private void checkNavigableToBucket(PROTicket ticket, PROStorageBucket bucket, boolean recursive)
            throws ExpectedUserException {
        checkBucketExecuteAccess(ticket, bucket);
        if (recursive) {
            PROStorageBucket parent = bucket.getParent();
            // Recursion stops at a null parent or at one with a null or empty id, which is how the
            // top-level placeholder appears.
            if (parent != null && parent.getId() != null && !parent.getId().isEmpty()) {
                checkNavigableToBucket(ticket, parent, recursive);
            }
        }
    }

    private List<PROObjectVersionInfo> ssGetVersionInfo(PROTicket ticket, String[] ids) throws UserException,
            FileException {
        List<PROObjectVersionInfo> infoList = new ArrayList<>();

        for (String id : ids) {
            PROObjectVersionInfo info = new PROObjectVersionInfo();
            // defaults
            info.id = id;
            info.label = "";
            info.path = new String[] {};
            info.size = -1L;

            try {
                PROStorageObjectVersion objectVersion = objectVersionDao.find(id);
                PROStorageObject object = objectVersion.getObject();
                PROStorageBucket parentBucket = object.getBucket();

                checkNavigableToBucket(ticket, parentBucket);
                checkObjectReadAccess(ticket, object);

                info.createDate = objectVersion.getDateCreated();
                info.label = object.getLabel();
                info.path = bucketDao.getBucketPath(object.getBucket());
                // The size may be measured on disk and persisted by fileSize. A ServiceException
                // thrown there, or a FileException, aborts the whole call rather than just this
                // entry.
                info.size = fileSize(objectVersion);
            } catch (DaoException e) {
                logger.warn("{}", e);
            }

            infoList.add(info);
        }
        logger.debug(messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_INFOOBJOK));
        return infoList;
    }

    private PROStorageObjectVersion ssGetObjectVersionForWriting(PROTicket ticket, String[] path, String label,
            String fileName,
            EntityAuthorizationList authList, long fileSize) throws UserException, DaoException {
        // The trimmed label is used both for finding and for creating the object, so surrounding
        // whitespace never yields a second object.
        label = label.trim();

        // A null or empty file name is rejected before any navigation or database access.
        if (fileName == null || fileName.isEmpty()) {
            throw new ExpectedUserException(MessageSupport.Message.PROMSG_PROS_INVFILEREF.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_INVFILEREF, fileName));
        }
        PROStorageBucket parentBucket = navigateToBucket(ticket, path);

        checkBucketWriteAccess(ticket, parentBucket);

        PROAuthenticationUser user = userService.getUser(ticket.user.entity);
        PROStorageObject object;
        // fileName and authList are applied only when the object is new. An existing object keeps
        // its own file name and authorizations, and the new version is simply added to it.
        if (objectDao.exists(parentBucket, label) == false) {
            try {
                // Create the object on the storage service
                object = new PROStorageObject();
                object.setLabel(label);
                object.setAuthorization(authList.encode());
                object.setBucket(parentBucket);
                object.setFileName(fileName);
                object.setOwner(user);
                object = storageManagementService.createPROStorageObjectDirectly(object);
            } catch (
                    DataIntegrityViolationException
                    | DaoException e) {
                // If another request created the same object between the exists check and this
                // insert, the insert fails. The object that now exists is then read back and used
                // instead.
                logger.error("this should not usually occur but it may happen due to racing conditions: {}", e);
                object = objectDao.getObject(parentBucket, label);
            }
        } else {
            object = objectDao.getObject(parentBucket, label);
        }

        // create directory for objectversions
        String objectPath = object.getWorkspacePath(getWorkspaceValue(), File.separator);
        try {
            storageFileService.createDirectoryIfNotExists(objectPath, "rwxr-xr-x");
        } catch (IOException e) {
            throw new ServiceException(MessageSupport.Message.PROMSG_STORAGE_FOLDER_CREATE_ERROR.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_STORAGE_FOLDER_CREATE_ERROR, objectPath,
                            e.getMessage()),
                    e);
        }

        // create new version
        PROStorageObjectVersion objectVersion = new PROStorageObjectVersion();
        // The version is only built here, not stored. The put methods persist it through
        // storageManagementService, which supplies its id.
        objectVersion.setObject(object);
        objectVersion.setOwner(user);
        objectVersion.setSize(fileSize);

        logger.debug("PutObjectVersion: objectversion (" + objectVersion.getId() + ") created");

        return objectVersion;
    }

    private String ssPutObjectVersionLocal(PROStorageObjectVersion objectVersion, String sourceFileName)
            throws UserException, DaoException {

        // The version is persisted first, and the file path is then derived from the stored copy
        // that comes back.
        objectVersion = storageManagementService.createPROStorageObjectVersionDirectly(objectVersion);
        String id = objectVersion.getId();

        String objectVersionPath = objectVersion.getWorkspacePathWithSubFolder(getWorkspaceValue(), File.separator);

        // Copies the source file into the version's path, synchronously within this transaction.
        storageFileService.retrieveFile(sourceFileName, objectVersionPath);
        logger.info("ObjectVersion created, id = {}", id);
        return id;
    }

    private String ssPutObjectVersion(PROStorageObjectVersion objectVersion, IFileRetriever retriever)
            throws UserException, DaoException, FileException {

        objectVersion = storageManagementService.createPROStorageObjectVersionDirectly(objectVersion);
        String id = objectVersion.getId();

        String objectVersionPath = objectVersion.getWorkspacePathWithSubFolder(getWorkspaceValue(), File.separator);

        // The transfer runs asynchronously. The caller's execution context is passed along, and
        // the completion handler receives the management service and the stored version. The id is
        // returned before the data has arrived.
        storageFileService.retrieveFileAsync(objectVersionPath,
                retriever,
                new StorageCompletionHandlerImpl(storageManagementService, objectVersion),
                ExecutionContextManager.getContext());
        logger.info("ObjectVersion created, id = {}", id);
        return id;
    }

    /**
     * Returns the path of the object version after checking that the ticket may read it.
     */
    @Override
    public String getObjectVersionPath(PROTicket ticket, String id) throws UserException {
        String objectVersionPath = null;

        try {
            PROStorageObjectVersion objectVersion = objectVersionDao.find(id);

            checkNavigableToBucket(ticket, objectVersion.getObject().getBucket());
            checkObjectReadAccess(ticket, objectVersion.getObject());

            objectVersionPath = getObjectVersionPath(objectVersion);
            logger.debug("exiting objectVersionPath={}", objectVersionPath);
        } catch (DaoException e) {
            if (e.getErrorCode() == MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode()) {
                throw new ExpectedUserException(e.getErrorCode(),
                        messageSource.getMessage(e.getMessageObject(), e.getMessageParts()), e);
            } else {
                wrapDaoException(e);
            }
        }
        return objectVersionPath;
    }

    /**
     * Helper method to return a continuation token describing the next fetch to retrieve, if needed
     * 
     * @param startOffset
     *            - the offset of the first item of the last fetch
     * @param activeSize
     *            - the number of items retrieved from the last fetch
     * @return continuationToken
     *         a hexadecimal number corresponding to the next offset to retrieve if a full page was
     *         retrieved, otherwise an empty string.
     */
    private String createContinuationToken(int startOffset, int activeSize) {
        // A full page suggests more items may follow, so the token points past it. For example,
        // start 0 with 1024 items gives 1024, written as "400", while start 1024 with 10 items
        // gives "". A total that is an exact multiple of 1024 costs one extra call, which returns
        // an empty page and an empty token.
        if (activeSize == MAX_ITEMS_PER_REQUEST) {
            // there should be more to follow similar to this request
            // so tell client to start at the next offset
            int finalOffset = startOffset + MAX_ITEMS_PER_REQUEST;
            return Integer.toHexString(finalOffset);
        } else {
            // we need not request any more from the backend; return a blank token
            return "";
        }
    }

    /**
     * Helper method to convert a hexadecimal string to the offset
     * 
     * @param continuationToken
     *            - a string of hexadecimal digits
     * @return the integer value of the continuation token or 0 if no token is provided
     */
    private int getStartOffsetFromContinuationToken(String continuationToken) {
        int startOffset = 0;
        if (continuationToken != null && !continuationToken.isEmpty()) {
            // The hexadecimal text is parsed as a long and narrowed to int, so "400" yields 1024.
            // Text that is not hexadecimal makes Long.parseLong throw NumberFormatException.
            startOffset = (int) Long.parseLong(continuationToken, 16);
        }
        return startOffset;
    }

    @Override
    @Transactional(rollbackFor = {
            UserException.class
    })
    public LastObjectsVersionInfosResponse RequestLastObjectsVersionInfos(PROTicket ticket, String[] path,
            String continuationToken)
            throws UserException {
        LastObjectsVersionInfosResponse response = new LastObjectsVersionInfosResponse();
        int fetchedCount = 0;

        // Paging is by offset over the objects of the bucket. A null or empty token starts at 0.
        int startOffset = getStartOffsetFromContinuationToken(continuationToken);
        try {
            PROStorageBucket parentBucket = getBucket(ticket, path);
            checkBucketReadAccess(ticket, parentBucket);

            List<PROStorageObject> proStorageObjects = objectDao.getObjects(parentBucket, startOffset,
                    MAX_ITEMS_PER_REQUEST);
            fetchedCount = proStorageObjects.size();

            for (PROStorageObject object : proStorageObjects) {
                try {
                    PROStorageObjectVersion objectVersion = objectVersionDao.getLastVersionReference(object);
                    // Objects without any version are skipped. A DaoException for one object is
                    // logged and skipped, so a single bad object does not fail the page.
                    if (objectVersion != null) {
                        PROLastObjectVersionInfo info = new PROLastObjectVersionInfo();
                        info.objectId = object.getId();
                        info.label = object.getLabel();
                        info.versionId = objectVersion.getId();
                        info.createDate = objectVersion.getDateCreated();
                        // fileSize may measure the file and update the version row, which is why
                        // this method is transactional with rollbackFor instead of read-only.
                        info.size = fileSize(objectVersion);
                        response.lastObjectInfos.add(info);
                    }
                } catch (DaoException ignored) {
                    logger.warn("RequestLastObjectsVersionInfos: while processing storage objects, ignoring:",
                            ignored);
                }
            }
        } catch (DaoException e) {
            // If wrapDaoException returns normally, fetchedCount stays 0 and the response carries
            // an empty list and an empty token.
            wrapDaoException(e);
        }

        // The token is computed from the number of objects fetched, not the number of infos
        // added, so skipped objects do not end paging early.
        response.continuationToken = createContinuationToken(startOffset, fetchedCount);

        return response;
    }

    /**
     * Return the size (in bytes) of the version file. If the size was previously determined, this is stored in the
     * objectVersion object. If it was not yet determined, it is taken from the file system and stored.
     *
     * @param objectVersion
     * @return file size
     */
    private long fileSize(PROStorageObjectVersion objectVersion) throws ServiceException {
        // A negative stored size means the size is not known yet. It is then taken from the file
        // on disk and written back, so later calls read it from the row.
        long size = objectVersion.getSize();
        if (size < 0) {
            size = storageFileService.getFileSize(getObjectVersionPath(objectVersion));
            objectVersion.setSize(size);
            // This update needs a writable transaction. The read-only callers GetObjectInfo and
            // ListVersions never call fileSize.
            objectVersionDao.update(objectVersion);
        }
        return size;
    }

    @Override
    public BucketInfosResponse RequestBucketInfos(PROTicket ticket, String[] path, String continuationToken)
            throws UserException {
        // No transaction annotation is present here. The token is computed from the number of
        // infos, which equals the number of buckets fetched because each bucket adds exactly one
        // entry.
        BucketInfosResponse response = new BucketInfosResponse();
        int startOffset = getStartOffsetFromContinuationToken(continuationToken);
        try {
            PROStorageBucket parentBucket = getBucket(ticket, path);
            checkBucketReadAccess(ticket, parentBucket);

            List<PROStorageBucket> proStorageBuckets = bucketDao.getBuckets(parentBucket, startOffset,
                    MAX_ITEMS_PER_REQUEST);
            for (PROStorageBucket bucket : proStorageBuckets) {
                PROSimpleBucketInfo info = new PROSimpleBucketInfo();
                info.id = bucket.getId();
                info.label = bucket.getLabel();
                info.createDate = bucket.getDateCreated();
                response.bucketObjectInfos.add(info);
            }
        } catch (DaoException e) {
            wrapDaoException(e);
        }

        response.continuationToken = createContinuationToken(startOffset, response.bucketObjectInfos.size());

        return response;
    }

    private void createDirectory(String path) throws ServiceException, IOException {
        logger.trace("directory path {}", path);
        // Missing directories are created. An existing one must be writable, or a ServiceException
        // naming the path is thrown. An existing writable directory is left untouched.
        if (storageFileService.fileOrDirectoryExists(path) == false) {
            storageFileService.createDirectoryIfNotExists(path, "rwxr-xr-x");
        } else if (storageFileService.canWrite(path) == false) {
            String msg = messageSource.getMessage(MessageSupport.Message.PROMSG_COMMON_ERRINIT_WSP, path);
            throw new ServiceException(MessageSupport.Message.PROMSG_STORAGE_FOLDER_CREATE_ERROR.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_STORAGE_FOLDER_CREATE_ERROR, path, msg));
        }
    }

    /**
     * Returns the phase in which this instance is launched.
     *
     * @return The phase in which this instance can be launched.
     */
    public int getPhase() {
        return 0;
    }

    private String getWorkspaceValue() throws ServiceException {
        // Read from configuration on every call. All workspace paths for buckets, objects and
        // versions are built under this root.
        return configurationService.getStorageWorkspace();
    }

    /**
     * Utility method to get the path to the version indicated.
     *
     * @throws ServiceException
     *             if anything went wrong
     *
     * @return - path of object version.
     */
    private String getObjectVersionPath(PROStorageObjectVersion objectVersion) throws ServiceException {
        try {
            String workspace = getWorkspaceValue();
            // The subfolder layout is tried first. If only the flat path exists on disk, that flat
            // path is returned and the directory step below is skipped.
            String path = objectVersion.getWorkspacePathWithSubFolder(workspace, File.separator);
            if (!storageFileService.fileOrDirectoryExists(path)) { //try to locate the file at the old location
                String oldPath = objectVersion.getWorkspacePath(workspace, File.separator);
                if (storageFileService.fileOrDirectoryExists(oldPath))
                    return oldPath;
            }
            // When neither file exists, the object's directory is still ensured, and the subfolder
            // path is returned even though no file is there yet.
            createDirectory(objectVersion.getObject().getWorkspacePath(workspace, File.separator));
            return path;
        } catch (IOException e) {
            // IOExceptions from the existence checks or from directory creation become a
            // ServiceException with the connection-error code.
            throw new ServiceException(MessageSupport.Message.PROMSG_PROS_CONERR.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROS_CONERR, e.getMessage()), e);
        }
    }

    /**
     * Same as {@link IStorageService#ExistsBucket(PROTicket, String[])} but without
     * authorization checking.
     *
     * @param path
     *            the bucket path as a list of bucket labels
     * @return true if the bucket exists; false otherwise
     * @throws ServiceException
     */
    @Override
    public boolean bucketExists(String[] path) throws ServiceException {
        // Walks the same route as getBucket but performs no access checks. An empty path returns
        // true, and the first missing label returns false without touching the deeper parts.
        try {
            PROStorageBucket bucket = null;
            for (String pathPart : path) {
                if (!bucketDao.exists(bucket, pathPart)) {
                    return false;
                }

                bucket = bucketDao.getBucket(bucket, pathPart);
            }
            return true;
        } catch (DaoException e) {
            // DaoExceptions are converted into a ServiceException and thrown, so database failures
            // are never reported as false.
            throw createServiceException(e);
        }
    }
}
