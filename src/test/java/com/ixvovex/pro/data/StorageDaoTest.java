/*
 * Tests the storage bucket and object DAOs inside rolled-back transactions, creating entities
 * through helpers that return what the DAO's create gives back. The shared ROOT bucket is never
 * saved and is passed as a parent or bucket to mean the top level. Label lookups and uniqueness
 * checks ignore case, and deleting a bucket takes its objects and their versions with it.
 */
package com.ixvovex.pro.data;

import static com.ixvovex.pro.data.i18n.MessageSupport.Message.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.pro.data.dao.IPROStorageBucketDao;
import com.ixvovex.pro.data.dao.IPROStorageObjectDao;
import com.ixvovex.pro.data.entities.PROStorageBucket;
import com.ixvovex.pro.data.entities.PROStorageObject;
import com.ixvovex.pro.data.entities.PROStorageObjectVersion;

import jakarta.persistence.EntityManager;

import org.junit.jupiter.api.Test;

/**
 * Buckets and objects: the root (a bucket without id) stands for no bucket.
 */
class StorageDaoTest extends DataTestBase {

	/**
	 * This bucket is never persisted and has no id, and the tests only read it, so one instance
	 * serves them all.
	 */
	private static final PROStorageBucket ROOT = new PROStorageBucket();

	private static PROStorageBucket bucket(PROStorageBucket parent, String label) throws Exception {
		PROStorageBucket bucket = new PROStorageBucket();
		bucket.setParent(parent);
		bucket.setLabel(label);
		// Returns the created entity, whose id the lookups below compare against.
		return bean(IPROStorageBucketDao.class).create(bucket);
	}

	private static PROStorageObject object(PROStorageBucket bucket, String label) throws Exception {
		PROStorageObject object = new PROStorageObject();
		object.setBucket(bucket);
		object.setLabel(label);
		return bean(IPROStorageObjectDao.class).create(object);
	}

	@Test
	void bucketsAreUniquePerParentAndFoundByPath() {
		rolledBack(() -> {
			IPROStorageBucketDao dao = bean(IPROStorageBucketDao.class);
			PROStorageBucket top = bucket(ROOT, "DaoTest");
			PROStorageBucket sub = bucket(top, "daotest-sub");
			bucket(top, "daotest-other");
			// The same label in another case under the same parent is refused with
			// PROMSG_PROAI_GRPEXIST.
			assertRefused(PROMSG_PROAI_GRPEXIST, () -> bucket(ROOT, "daotest"));
			assertTrue(dao.exists(ROOT, "DAOTEST"));
			assertEquals(top.getId(), dao.getBucket(ROOT, "daotest").getId());
			assertEquals(sub.getId(), dao.getBucket(top, "DAOTEST-SUB").getId());
			// A bucket is found only under its own parent, and daotest-sub lives under top.
			assertRefused(PROMSG_DAO_OBJECTNEXIST, () -> dao.getBucket(ROOT, "daotest-sub"));
			// Other top-level buckets may exist, so only the presence of top is checked.
			assertTrue(dao.getBuckets(ROOT).stream().anyMatch(bucket -> bucket.getId().equals(top.getId())));
			assertEquals(2, dao.getBuckets(top).size());
			// With the arguments 1 and 5, only one of the two children comes back.
			assertEquals(1, dao.getBuckets(top, 1, 5).size());
			// The path lists labels from the top level down to the bucket, in their stored case.
			assertArrayEquals(new String[] {"DaoTest", "daotest-sub"}, dao.getBucketPath(sub));
		});
	}

	@Test
	void objectsAreUniquePerBucketAlsoAtTheRootAndGoWithTheirBucket() {
		rolledBack(() -> {
			IPROStorageObjectDao dao = bean(IPROStorageObjectDao.class);
			// The existing top-level objects are counted first, so the later count check depends
			// only on the one object added here.
			long atRoot = dao.getObjectsCount(ROOT);
			PROStorageBucket data = bucket(ROOT, "DaoTestData");
			object(ROOT, "daotest-top");
			PROStorageObject first = object(data, "first");
			object(data, "second");
			assertTrue(dao.exists(ROOT, "DAOTEST-TOP"));
			// Uniqueness at the top level ignores case, just as it does inside a bucket on the
			// next line.
			assertRefused(PROMSG_PROS_OBJEXISTS, () -> object(ROOT, "DaoTest-Top"));
			assertRefused(PROMSG_PROS_OBJEXISTS, () -> object(data, "FIRST"));
			assertEquals("daotest-top", dao.getObject(ROOT, "DAOTEST-TOP").getLabel());
			assertRefused(PROMSG_DAO_OBJECTNEXIST, () -> dao.getObject(data, "daotest-top"));
			assertEquals(atRoot + 1, dao.getObjectsCount(ROOT));
			// With the arguments 0, 0 the new object is among the top-level objects returned.
			assertTrue(dao.getObjects(ROOT, 0, 0).stream().anyMatch(object -> object.getLabel().equals("daotest-top")));
			assertEquals(2, dao.getObjectsCount(data));
			assertEquals(1, dao.getObjects(data, 1, 1).size());

			// A version row is inserted directly so the bucket delete can be shown to remove it as
			// well.
			sql("INSERT INTO storage_object_versions (id, object_id) VALUES ('daotest-v1', ?)", first.getId());
			bean(IPROStorageBucketDao.class).delete(data);
			EntityManager em = bean(EntityManager.class);
			// The flush runs the delete in the database before the lookups below.
			em.flush();
			assertNull(em.find(PROStorageObject.class, first.getId()));
			assertNull(em.find(PROStorageObjectVersion.class, "daotest-v1"));
		});
	}
}
