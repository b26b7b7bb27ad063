/*
 * Contract for creating storage buckets, objects and object versions, and for removing a version
 * together with its object when nothing else refers to it.
 */
package com.ixvovex.pro.service.storage;

import com.ixvovex.pro.data.entities.PROStorageBucket;
import com.ixvovex.pro.data.entities.PROStorageObject;
import com.ixvovex.pro.data.entities.PROStorageObjectVersion;
import com.ixvovex.pro.exceptions.DaoException;

public interface StorageManagementService {
	public PROStorageObject createPROStorageObjectDirectly(PROStorageObject storageObject)
			throws DaoException;

	public PROStorageBucket createPROStorageBucketDirectly(PROStorageBucket storageBucket) throws DaoException;

	public PROStorageObjectVersion createPROStorageObjectVersionDirectly(PROStorageObjectVersion storageObjectVersion)
			throws DaoException;

	public void deleteCompletetelyObjectVersion(PROStorageObjectVersion obj);

}
