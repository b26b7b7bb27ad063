/*
 * Checks the storage service end to end over a client connection: buckets, object versions,
 * per-entity rights, version order, paging of bucket infos, and the API variant with its own
 * retrievers. Uploads go through Upload, which the server pulls in blocks on its own thread.
 * Downloads are pulled the same way by read until an empty block arrives. Stored files land under
 * the server's data directory, and workspace resolves that location so tests can check the disk
 * beside the service's answers.
 */
package com.ixvovex.pro.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.ServerTestBase;
import com.ixvovex.pro.armi.api.Api;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.storage.BucketInfosResponse;
import com.ixvovex.pro.armi.storage.FileRetrieverSkeleton;
import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.armi.storage.LastObjectsVersionInfosResponse;
import com.ixvovex.pro.armi.storage.PROBucketInfo;
import com.ixvovex.pro.armi.storage.PROObjectInfo;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class StorageServiceTest extends ServerTestBase {

	private static final String STORAGE = "PROStorageService";
	/**
	 * The empty path names the storage root, used both as a parent for new buckets and as the
	 * bucket of root-level objects.
	 */
	private static final String[] ROOT = {};

	/**
	 * The caller's file, handed out in blocks of 4 bytes and then the empty block that ends it. The
	 * server copies it on its own thread and closes it when the copy is done.
	 */
	static class Upload extends FileRetrieverSkeleton {
		private final byte[] data;
		private final CountDownLatch closed = new CountDownLatch(1);
		/**
		 * The offset of the next byte to hand out. It only grows, so once it reaches data.length
		 * every later block is empty.
		 */
		private int sent;

		/**
		 * The content is encoded with the platform charset, which read's toString also uses, so
		 * the text comes back unchanged.
		 */
		Upload(String content) { data = content.getBytes(); }
		public long GetSize() { return data.length; }
		public String GetName() { return "upload.txt"; }
		public void Close() { closed.countDown(); }

		public byte[] NextBytes() {
			// For example, "first quarter" is 13 bytes: it goes out as blocks of 4, 4, 4 and 1,
			// then as an empty array once sent reaches 13.
			byte[] block = Arrays.copyOfRange(data, sent, Math.min(sent + 4, data.length));
			sent += block.length;
			return block;
		}
	}

	private static Object call(ArmiClient client, String method, Object... args) throws Exception {
		return client.call(STORAGE, method, args);
	}

	private static String put(ArmiClient client, PROTicket ticket, String[] path, String label, String content,
			PROEntityAuthorization... rights) throws Exception {
		Upload upload = new Upload(content);
		// The rights varargs become the list of authorisations for the new version, and an empty
		// call passes an empty list.
		String version = (String) call(client, "PutObjectVersion", ticket, path, label, "file.txt", List.of(rights), upload);
		// The copy runs on the server's thread and ends with Close, so waiting here lets the
		// caller check the file or read the version straight after.
		assertTrue(upload.closed.await(10, TimeUnit.SECONDS));
		return version;
	}

	private static String read(ArmiClient client, PROTicket ticket, String versionId) throws Exception {
		// The returned retriever is pulled block by block until it yields an empty one, then
		// closed.
		IFileRetriever retriever = (IFileRetriever) call(client, "GetObjectVersion", ticket, versionId);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] block = retriever.NextBytes(); block.length > 0; block = retriever.NextBytes()) {
			out.write(block);
		}
		retriever.Close();
		return out.toString();
	}

	private static PROEntityAuthorization grant(int entity, int rights) {
		PROEntityAuthorization authorization = new PROEntityAuthorization();
		authorization.entity = entity;
		authorization.authorization = rights;
		return authorization;
	}


	/**
	 * Resolves under Data/Storage in the server data directory. For example, workspace("Archive",
	 * "2024", "q1", v) is the file of version v of object q1 in bucket Archive/2024.
	 */
	private static Path workspace(String... parts) {
		return dataDir.resolve(Path.of("Data/Storage", parts).toString());
	}

	@Test
	void bucketsAndObjectVersionsAreManagedWithTheirFilesInTheWorkspace() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			String[] bucket = {"Archive", "2024"};
			call(client, "CreateBucket", admin, ROOT, "Archive", List.of());
			call(client, "CreateBucket", admin, new String[] {"Archive"}, "2023", List.of());
			// "ARCHIVE" is refused as an existing bucket, so bucket labels are compared without
			// case.
			assertRefused(Message.PROMSG_PROS_BUCKETEXISTS, () -> call(client, "CreateBucket", admin, ROOT, "ARCHIVE", List.of()));
			// The rename leaves "2024" as the only child of Archive, which the next listing
			// checks; the bucket path used by the rest of the test depends on it.
			call(client, "RenameBucket", admin, new String[] {"Archive", "2023"}, "2023", "2024");
			assertArrayEquals(new String[] {"2024"}, (String[]) call(client, "ListBuckets", admin, new String[] {"Archive"}, 0, 0));
			// The update sets rights for entities 0 and 1, and GetBucketInfo then reports exactly
			// those two.
			call(client, "UpdateBucket", admin, bucket, List.of(grant(0, 7), grant(1, 4)));
			@SuppressWarnings("unchecked")
			List<PROBucketInfo> infos = (List<PROBucketInfo>) call(client, "GetBucketInfo", admin, new String[] {"Archive"}, new String[] {"2024"});
			assertEquals(List.of(0, 1), infos.get(0).authorization.stream().map(a -> a.entity).sorted().toList());

			String version = put(client, admin, bucket, "q1", "first quarter");
			// The version's file sits at bucket path, object label and version id.
			assertEquals("first quarter", Files.readString(workspace("Archive", "2024", "q1", version)));
			assertEquals("first quarter", read(client, admin, version));
			assertArrayEquals(new String[] {"q1"}, (String[]) call(client, "ListObjects", admin, bucket, 0, 0));
			assertArrayEquals(new String[] {version}, (String[]) call(client, "ListVersions", admin, bucket, "q1", 0, 0));
			LastObjectsVersionInfosResponse last = (LastObjectsVersionInfosResponse) call(client, "RequestLastObjectsVersionInfos", admin, bucket, "");
			assertEquals(version, last.lastObjectInfos.get(0).versionId);
			// 13 is the byte length of "first quarter".
			assertEquals(13, last.lastObjectInfos.get(0).size);
			// on premises a version has no direct URI: the read check passes and the URI is empty
			assertArrayEquals(new String[] {null}, (String[]) client.call("RestServerHelperService", "GetObjectVersionUri", admin, new String[] {version}));

			// Renaming the object keeps its version id valid for reads.
			call(client, "RenameObject", admin, bucket, "q1", "quarter1");
			assertEquals("first quarter", read(client, admin, version));
			call(client, "DeleteObjectAllVersions", admin, bucket, "quarter1");
			assertEquals(0, ((String[]) call(client, "ListObjects", admin, bucket, 0, 0)).length);
			// After all versions are deleted, reading by the old id is refused as a missing
			// object.
			assertRefused(Message.PROMSG_DAO_OBJECTNEXIST, () -> read(client, admin, version));
			call(client, "DeleteBucket", admin, new String[] {"Archive"});
			// Deleting the bucket removes its directory, together with its child bucket 2024.
			assertFalse(Files.exists(workspace("Archive")));
			// UserData is a system bucket and cannot be deleted.
			assertRefused(Message.PROMSG_PROS_DELSYSBUCK, () -> call(client, "DeleteBucket", admin, new String[] {"UserData"}));
		}
	}

	@Test
	void theApiStorageServiceStoresAndReadsBackThroughItsOwnRetrievers() throws Exception {
		try (ArmiClient client = connect()) {
			String ticket = (String) client.call("API-AuthenticationService-1.0", "Login", DNS, "ROOT", "admin", "admin");
			String api = "API-StorageService-1.0";
			client.call(api, "CreateBucket", ticket, ROOT, "ApiData");
			CountDownLatch transferred = new CountDownLatch(1);
			// The upload serves "hello" on the first GetBytes and empty arrays after, whatever
			// offset and length are asked for. TransferComplete releases the latch when the server
			// reports the copy done.
			Api.FileRetrieverSkeleton upload = new Api.FileRetrieverSkeleton() {
				private int calls;

				public int GetSize() { return 5; }
				public String GetName() { return "api.txt"; }
				public byte[] GetBytes(int offset, int length) { return calls++ == 0 ? "hello".getBytes() : new byte[0]; }
				public int TransferComplete(int bytes) { transferred.countDown(); return bytes; }
			};
			String version = (String) client.call(api, "PutObjectVersion", ticket, new String[] {"ApiData"}, "greeting", "api.txt", upload);
			// The test waits for the server's completion report before reading the version back.
			assertTrue(transferred.await(10, TimeUnit.SECONDS));
			Api.IFileRetriever download = (Api.IFileRetriever) client.call(api, "GetObjectVersion", ticket, version);
			assertEquals(5, download.GetSize());
			assertEquals("hello", new String(download.GetBytes(0, 5)));
			// Tells the download retriever that all five bytes arrived.
			download.TransferComplete(5);
			assertEquals(version, ((Api.ObjectInfo) client.call(api, "GetObjectInfo", ticket, new String[] {"ApiData"}, "greeting")).lastVersionID);
			client.call(api, "DeleteObjectAllVersions", ticket, new String[] {"ApiData"}, "greeting");
			// Once its only object is deleted, the bucket reports zero objects.
			assertEquals(0, ((Api.BucketInfo) client.call(api, "GetBucketInfo", ticket, ROOT, "ApiData")).objects);
		}
	}

	@Test
	void rightsOnBucketsAndObjectsAreEnforced() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			PROTicket bob = logOnAsNewUser(client, "storagebob");
			int b = bob.user.entity;
			// bob gets 1 on Team, 5 on Shared and nothing on Secret, while both objects grant
			// rights to entity 0 only.
			call(client, "CreateBucket", admin, ROOT, "Team", List.of(grant(0, 7), grant(b, 1)));
			call(client, "CreateBucket", admin, new String[] {"Team"}, "Shared", List.of(grant(0, 7), grant(b, 5)));
			call(client, "CreateBucket", admin, new String[] {"Team"}, "Secret", List.of(grant(0, 7)));
			String plan = put(client, admin, new String[] {"Team", "Shared"}, "plan", "admin only", grant(0, 7));
			put(client, admin, new String[] {"Team"}, "memo", "admin only", grant(0, 7));

			// With 1 on Team, bob can neither list its buckets nor read the info of its objects.
			assertRefused(Message.PROMSG_PROS_NOAUTHBUCK_R, () -> call(client, "ListBuckets", bob, new String[] {"Team"}, 0, 0));
			assertRefused(Message.PROMSG_PROS_NOAUTHBUCK_R, () -> call(client, "GetObjectInfo", bob, new String[] {"Team"}, new String[] {"memo"}));
			assertRefused(Message.PROMSG_PROS_NOAUTHBUCK_X, () -> call(client, "ListObjects", bob, new String[] {"Team", "Secret"}, 0, 0));
			// With 5 on Shared, listing objects works, but reading, writing and deleting versions
			// below are still refused.
			assertArrayEquals(new String[] {"plan"}, (String[]) call(client, "ListObjects", bob, new String[] {"Team", "Shared"}, 0, 0));
			// The object's own rights decide reads: plan grants only entity 0, whatever bob holds
			// on Shared.
			assertRefused(Message.PROMSG_PROS_NOAUTHOBJ_R, () -> read(client, bob, plan));
			assertRefused(Message.PROMSG_PROS_NOAUTHOBJ_R, () -> client.call("RestServerHelperService", "GetObjectVersionUri", bob, new String[] {plan}));
			assertRefused(Message.PROMSG_PROS_NOAUTHBUCK_W, () -> put(client, bob, new String[] {"Team", "Shared"}, "notes", "bob"));
			assertRefused(Message.PROMSG_PROS_NOAUTHBUCK_W, () -> call(client, "DeleteObjectVersion", bob, new String[] {plan}));

			// Granting bob 4 on the object itself is enough for the read below.
			call(client, "UpdateObject", admin, new String[] {"Team", "Shared"}, "plan", List.of(grant(0, 7), grant(b, 4)));
			assertEquals("admin only", read(client, bob, plan));
		}
	}

	@Test
	void versionsAccumulateUnderTheFirstRightsAndTheObjectGoesWithItsLastVersionAlsoAtTheRoot() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			// The first version fixes the object's rights to entity 0 only.
			String first = put(client, admin, ROOT, "readme", "one", grant(0, 7));
			Thread.sleep(1100); // versions are ordered by their creation second
			// " README " with spaces and upper case resolves to the same object "readme". Its
			// extra grant for entity 1 is not applied, as the size check below shows.
			String second = put(client, admin, ROOT, " README ", "two", grant(0, 7), grant(1, 7));
			assertTrue(Files.exists(workspace("readme", second)));
			assertTrue(Arrays.asList((String[]) call(client, "ListObjects", admin, ROOT, 0, 0)).contains("readme"));
			// Versions are listed oldest first, which the one-second pause makes certain.
			assertArrayEquals(new String[] {first, second}, (String[]) call(client, "ListVersions", admin, ROOT, "readme", 0, 0));
			@SuppressWarnings("unchecked")
			PROObjectInfo info = ((List<PROObjectInfo>) call(client, "GetObjectInfo", admin, ROOT, new String[] {"readme"})).get(0);
			assertEquals(second, info.lastVersionID);
			assertEquals(1, info.authorization.size());

			// Deleting the newest version removes its file and leaves the older one readable.
			call(client, "DeleteObjectVersion", admin, new String[] {second});
			assertFalse(Files.exists(workspace("readme", second)));
			assertEquals("one", read(client, admin, first));
			call(client, "DeleteObjectVersion", admin, new String[] {first});
			// Deleting the only remaining version removes the object itself, here at the root too.
			assertFalse((Boolean) call(client, "ExistsObject", admin, new String[] {"readme"}));
		}
	}

	@Test
	void bucketInfosComeInPagesOf1024WithAContinuationToken() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			// CreateBucket returns the new bucket's id. The test uses that id as parent_id for the
			// rows inserted directly into the table below.
			String parent = (String) call(client, "CreateBucket", admin, ROOT, "Many", List.of());
			// The SQL adds 1025 child buckets in one statement, one more than a page holds.
			try (Connection c = context.getBean("readWriteDataSource", DataSource.class).getConnection();
					PreparedStatement insert = c.prepareStatement("INSERT INTO ixvovex.storage_buckets (id, label, parent_id, authorization_enc)"
							+ " SELECT 'many-' || g, 'b' || g, ?, '' FROM generate_series(1, 1025) g")) {
				insert.setString(1, parent);
				insert.executeUpdate();
			}
			BucketInfosResponse first = (BucketInfosResponse) call(client, "RequestBucketInfos", admin, new String[] {"Many"}, "");
			assertEquals(1024, first.bucketObjectInfos.size());
			// The first page carries this non-empty token, which the next request passes back as
			// given.
			assertEquals("400", first.continuationToken);
			BucketInfosResponse last = (BucketInfosResponse) call(client, "RequestBucketInfos", admin, new String[] {"Many"}, first.continuationToken);
			assertEquals(1, last.bucketObjectInfos.size());
			// An empty token marks the last page.
			assertEquals("", last.continuationToken);
			// The second page's single bucket does not repeat any bucket from the first page.
			assertFalse(first.bucketObjectInfos.stream().anyMatch(i -> i.label.equals(last.bucketObjectInfos.get(0).label)));
			// With paging arguments 1 and 1024, ListBuckets returns a single name out of the 1025.
			assertEquals(1, ((String[]) call(client, "ListBuckets", admin, new String[] {"Many"}, 1, 1024)).length);
		}
	}
}
