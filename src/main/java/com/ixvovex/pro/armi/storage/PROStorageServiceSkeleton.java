/*
 * Declares the server side of the storage service as abstract operations, each taking the caller's
 * ticket. Buckets and objects are addressed by a path plus a label, and versions by their id.
 * Content moves through IFileRetriever in both directions: an upload passes one for the
 * implementation to read, and a download returns one for the caller to drain. The List methods
 * page by maxKeys and offset, while the Request methods page by the continuationToken of the
 * previous response.
 */
package com.ixvovex.pro.armi.storage;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;

import java.util.List;

/** Server side of the PRO storage service. */
public abstract class PROStorageServiceSkeleton extends Skeleton {
	/**
	 * The bucket goes under path with the given label, and peaList is its initial access list.
	 */
	public abstract String CreateBucket(PROTicket ticket, String[] path, String label, List<PROEntityAuthorization> peaList) throws TimeOutException, UserException;

	public abstract int DeleteBucket(PROTicket ticket, String[] path) throws TimeOutException, UserException;

	public abstract int UpdateBucket(PROTicket ticket, String[] path, List<PROEntityAuthorization> peaList) throws TimeOutException, UserException;

	/**
	 * A rename takes both labels under the same path, as does RenameObject.
	 */
	public abstract int RenameBucket(PROTicket ticket, String[] path, String oldLabel, String newLabel) throws TimeOutException, UserException;

	public abstract boolean ExistsBucket(PROTicket ticket, String[] bucketPath) throws TimeOutException, UserException;

	/**
	 * Returns a retriever that the caller reads in order: GetSize, GetName, NextBytes until an
	 * empty block, then Close.
	 */
	public abstract IFileRetriever GetObjectVersion(PROTicket ticket, String id) throws TimeOutException, UserException;

	/**
	 * The content comes from the retriever the caller passes in, read in the same order that
	 * IFileRetriever lays down for downloads.
	 */
	public abstract String PutObjectVersion(PROTicket ticket, String[] path, String label, String fileName, List<PROEntityAuthorization> peaList,
			IFileRetriever retriever) throws TimeOutException, UserException;

	/**
	 * Takes version ids, the same kind of ids that GetObjectVersion and GetVersionInfo use.
	 */
	public abstract int DeleteObjectVersion(PROTicket ticket, String[] ids) throws TimeOutException, UserException;

	public abstract int DeleteObjectAllVersions(PROTicket ticket, String[] path, String label) throws TimeOutException, UserException;

	public abstract int UpdateObject(PROTicket ticket, String[] path, String label, List<PROEntityAuthorization> peaList) throws TimeOutException, UserException;

	public abstract int RenameObject(PROTicket ticket, String[] path, String oldLabel, String newLabel) throws TimeOutException, UserException;

	public abstract boolean ExistsObject(PROTicket ticket, String[] path) throws TimeOutException, UserException;

	/**
	 * maxKeys bounds the page and offset skips entries. ListObjects and ListVersions page the same
	 * way, and ListVersions also names the object by label.
	 */
	public abstract String[] ListBuckets(PROTicket ticket, String[] path, int maxKeys, int offset) throws TimeOutException, UserException;

	public abstract String[] ListObjects(PROTicket ticket, String[] path, int maxKeys, int offset) throws TimeOutException, UserException;

	public abstract String[] ListVersions(PROTicket ticket, String[] path, String label, int maxKeys, int offset) throws TimeOutException, UserException;

	/**
	 * Takes an array of labels, so several entries under one path are described in one call;
	 * GetObjectInfo does the same.
	 */
	public abstract List<PROBucketInfo> GetBucketInfo(PROTicket ticket, String[] path, String[] label) throws TimeOutException, UserException;

	public abstract List<PROObjectInfo> GetObjectInfo(PROTicket ticket, String[] path, String[] label) throws TimeOutException, UserException;

	public abstract List<PROObjectVersionInfo> GetVersionInfo(PROTicket ticket, String[] ids) throws TimeOutException, UserException;

	/**
	 * Pass the continuationToken of the previous response to get the next page.
	 */
	public abstract LastObjectsVersionInfosResponse RequestLastObjectsVersionInfos(PROTicket ticket, String[] path, String continuationToken) throws TimeOutException, UserException;

	public abstract BucketInfosResponse RequestBucketInfos(PROTicket ticket, String[] path, String continuationToken) throws TimeOutException, UserException;
}
