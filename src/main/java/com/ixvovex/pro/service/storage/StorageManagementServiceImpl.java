/*
 * Creates storage buckets, objects and object versions through their DAOs and removes versions.
 * Every method runs in its own new transaction, so each write commits independently of the caller.
 * Removing a version also removes the parent object when that version was its last one.
 */
package com.ixvovex.pro.service.storage;

import com.ixvovex.pro.data.dao.IPROStorageBucketDao;
import com.ixvovex.pro.data.dao.IPROStorageObjectDao;
import com.ixvovex.pro.data.dao.IPROStorageObjectVersionDao;
import com.ixvovex.pro.data.entities.PROStorageBucket;
import com.ixvovex.pro.data.entities.PROStorageObject;
import com.ixvovex.pro.data.entities.PROStorageObjectVersion;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class StorageManagementServiceImpl implements StorageManagementService {
	@Inject private IPROStorageObjectDao objectDao;
	@Inject private IPROStorageBucketDao bucketDao;
	@Inject private IPROStorageObjectVersionDao objectVersionDao;
	
	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public PROStorageObject createPROStorageObjectDirectly(
			PROStorageObject storageObject) throws DaoException {
		return objectDao.create(storageObject);
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public PROStorageBucket createPROStorageBucketDirectly(
			PROStorageBucket storageBucket) throws DaoException {
		return bucketDao.create(storageBucket);
	}

	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public PROStorageObjectVersion createPROStorageObjectVersionDirectly(
			PROStorageObjectVersion storageObjectVersion) throws DaoException {
		return objectVersionDao.create(storageObjectVersion);
	}

	/**
	 * Counts the object's versions before deleting, so the count still includes this version: with
	 * a count of 1 the object is left without versions and is removed too; with a count of 3 only
	 * this version goes.
	 */
	@Override
	@Transactional(propagation=Propagation.REQUIRES_NEW)
	public void deleteCompletetelyObjectVersion(PROStorageObjectVersion obj) {
		long versionsCount = objectVersionDao.countAll(obj.getObject());
		objectVersionDao.delete(obj.getId());
		if (versionsCount == 1) {
			// Delete object too
			objectDao.delete(obj.getObject().getId());
		}
	}
}
