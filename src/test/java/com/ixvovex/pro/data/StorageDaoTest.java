package com.ixvovex.pro.data;

import static com.ixvovex.pro.data.i18n.MessageSupport.Message.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.pro.data.dao.IPROStorageBucketDao;
import com.ixvovex.pro.data.dao.IPROStorageObjectDao;
import com.ixvovex.pro.data.entities.PROStorageBucket;
import com.ixvovex.pro.data.entities.PROStorageObject;

import jakarta.persistence.EntityManager;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Buckets and objects: the root (a bucket without id) stands for no bucket.
 */
class StorageDaoTest extends DataTestBase {

	private static final PROStorageBucket ROOT = new PROStorageBucket();

	private static PROStorageBucket bucket(PROStorageBucket parent, String label) throws Exception {
		PROStorageBucket bucket = new PROStorageBucket();
		bucket.setParent(parent);
		bucket.setLabel(label);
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
			PROStorageBucket data = bucket(ROOT, "Data");
			PROStorageBucket sub = bucket(data, "sub");
			bucket(ROOT, "Other");
			assertRefused(PROMSG_PROAI_GRPEXIST, () -> bucket(ROOT, "data"));
			assertTrue(dao.exists(ROOT, "DATA"));
			assertEquals(data.getId(), dao.getBucket(ROOT, "data").getId());
			assertEquals(sub.getId(), dao.getBucket(data, "SUB").getId());
			assertRefused(PROMSG_DAO_OBJECTNEXIST, () -> dao.getBucket(ROOT, "sub"));
			assertEquals(List.of("sub"), dao.getBuckets(data).stream().map(PROStorageBucket::getLabel).toList());
			assertEquals(2, dao.getBuckets(ROOT).size());
			assertEquals(1, dao.getBuckets(ROOT, 1, 5).size());
			assertArrayEquals(new String[] {"Data", "sub"}, dao.getBucketPath(sub));
		});
	}

	@Test
	void objectsAreUniquePerBucketAlsoAtTheRootAndGoWithTheirBucket() {
		rolledBack(() -> {
			IPROStorageObjectDao dao = bean(IPROStorageObjectDao.class);
			PROStorageBucket data = bucket(ROOT, "Data");
			object(ROOT, "top");
			object(data, "first");
			object(data, "second");
			assertTrue(dao.exists(ROOT, "TOP"));
			assertRefused(PROMSG_PROS_OBJEXISTS, () -> object(ROOT, "Top"));
			assertRefused(PROMSG_PROS_OBJEXISTS, () -> object(data, "FIRST"));
			assertEquals("top", dao.getObject(ROOT, "TOP").getLabel());
			assertRefused(PROMSG_DAO_OBJECTNEXIST, () -> dao.getObject(data, "top"));
			assertEquals(1, dao.getObjectsCount(ROOT));
			assertEquals("top", dao.getObjects(ROOT, 0, 0).get(0).getLabel());
			assertEquals(2, dao.getObjectsCount(data));
			assertEquals(1, dao.getObjects(data, 1, 1).size());

			sql("INSERT INTO storage_object_versions (id, object_id) VALUES ('v1', ?)", dao.getObject(data, "first").getId());
			bean(IPROStorageBucketDao.class).delete(data);
			bean(EntityManager.class).flush();
			assertEquals(List.of("top"), dao.getAll().stream().map(PROStorageObject::getLabel).toList());
		});
	}
}
