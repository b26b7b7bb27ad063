/*
 * Declares the storage operations that Armi2ProStorageService exposes remotely, along with further
 * methods that only local callers can reach. Every method takes a PROTicket except bucketExists.
 * Buckets and objects are addressed by a path of labels plus a label, and versions are addressed
 * by string ids. Listing comes in two forms: maxKeys/offset pages that return string arrays, and
 * continuation-token requests that return response objects.
 */
package com.ixvovex.pro.storage;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.storage.BucketInfosResponse;
import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.armi.storage.LastObjectsVersionInfosResponse;
import com.ixvovex.pro.armi.storage.PROBucketInfo;
import com.ixvovex.pro.armi.storage.PROObjectInfo;
import com.ixvovex.pro.armi.storage.PROObjectVersionInfo;
import com.ixvovex.pro.data.entities.PROStorageBucket;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;

import java.util.List;

public interface IStorageService {

    /**
     * Works like PutObjectVersion, but takes the content from a local file path instead of an
     * IFileRetriever; the remote class does not expose it.
     */
    String PutObjectVersionLocal(PROTicket ticket, String[] path, String label, String fileName,
                            List<PROEntityAuthorization> peaList, String localPath) throws UserException;

    String CreateBucket(PROTicket ticket, String[] path, String label, List<PROEntityAuthorization> peaList)
            throws UserException;

    int DeleteBucket(PROTicket ticket, String[] path) throws UserException;

    int UpdateBucket(PROTicket ticket, String[] path, List<PROEntityAuthorization> peaList) throws UserException;

    int RenameBucket(PROTicket ticket, String[] path, String oldLabel, String newLabel) throws UserException;

    boolean ExistsBucket(PROTicket ticket, String[] path) throws UserException;

    String PutObjectVersion(PROTicket ticket, String[] path, String label, String fileName,
                            List<PROEntityAuthorization> peaList, IFileRetriever retriever) throws UserException;

    IFileRetriever GetObjectVersion(PROTicket ticket, String id) throws UserException;

    /**
     * Takes several version ids in one call and returns a string array; the remote class does not
     * expose it.
     */
    String[] GetObjectVersionUri(PROTicket ticket, String[] ids) throws UserException;

    int DeleteObjectVersion(PROTicket ticket, String[] ids) throws UserException;

    int DeleteObjectAllVersions(PROTicket ticket, String[] path, String label) throws UserException;

    int UpdateObject(PROTicket ticket, String[] path, String label, List<PROEntityAuthorization> peaList)
            throws UserException;

    int RenameObject(PROTicket ticket, String[] path, String oldLabel, String newLabel) throws UserException;

    boolean ExistsObject(PROTicket ticket, String[] path) throws UserException;

    String[] ListBuckets(PROTicket ticket, String[] path, int maxKeys, int offset) throws UserException;

    String[] ListObjects(PROTicket ticket, String[] path, int maxKeys, int offset) throws UserException;

    String[] ListVersions(PROTicket ticket, String[] path, String label, int maxKeys, int offset)
            throws UserException;

    List<PROBucketInfo> GetBucketInfo(PROTicket ticket, String[] path, String[] label) throws UserException;

    List<PROObjectInfo> GetObjectInfo(PROTicket ticket, String[] path, String[] label) throws UserException;

    List<PROObjectVersionInfo> GetVersionInfo(PROTicket ticket, String[] ids) throws UserException;

    /**
     * Single-id companion to GetObjectVersion that returns a path string instead of a retriever;
     * the remote class does not expose it.
     */
    String getObjectVersionPath(PROTicket ticket, String id) throws UserException;

    /**
     * This method and RequestBucketInfos are the token-paged alternatives to the maxKeys/offset
     * List methods.
     */
    LastObjectsVersionInfosResponse RequestLastObjectsVersionInfos(PROTicket ticket, String[] path,
                                                                   String continuationToken)
            throws UserException;

    BucketInfosResponse RequestBucketInfos(PROTicket ticket, String[] path, String continuationToken)
            throws UserException;

    /**
     * The bucket of the given label under the path, which needs the authorization flags; path is
     * varargs so it can be given inline.
     */
    PROStorageBucket getBucket(PROTicket ticket, int authorizationFlags, String label, String... path)
            throws DaoException, UserException;

    /**
     * Unlike ExistsObject, the object's label is given apart from its bucket path.
     */
    boolean objectExists(PROTicket ticket, String[] path, String label) throws UserException;

    /**
     * This is the only method without a ticket, so no caller identity reaches it. It is also the
     * only one declaring ServiceException, and it receives labels alone.
     */
    boolean bucketExists(String[] labels) throws ServiceException;
}
