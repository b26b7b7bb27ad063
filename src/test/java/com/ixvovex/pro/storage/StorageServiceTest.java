package com.ixvovex.pro.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.ServerTestBase;
import com.ixvovex.pro.armi.api.Api;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.storage.BucketInfosResponse;
import com.ixvovex.pro.armi.storage.FileRetrieverSkeleton;
import com.ixvovex.pro.armi.storage.IFileRetriever;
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
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class StorageServiceTest extends ServerTestBase {

	private static final String STORAGE = "PROStorageService";
	private static final String[] ROOT = {};

	/** The caller's file: handed out in blocks of 4 bytes, then the empty block that ends it. */
	static class Upload extends FileRetrieverSkeleton {
		private final byte[] data;
		private int sent;

		Upload(String content) {
			data = content.getBytes();
		}

		@Override
		public long GetSize() {
			return data.length;
		}

		@Override
		public String GetName() {
			return "upload.txt";
		}

		@Override
		public byte[] NextBytes() {
			byte[] block = Arrays.copyOfRange(data, sent, Math.min(sent + 4, data.length));
			sent += block.length;
			return block;
		}

		@Override
		public void Close() {
		}
	}

	private static String put(ArmiClient client, PROTicket ticket, String[] path, String label, String content,
			PROEntityAuthorization... rights) throws Exception {
		return (String) client.call(STORAGE, "PutObjectVersion", ticket, path, label, "file.txt", List.of(rights), new Upload(content));
	}

	private static String read(ArmiClient client, PROTicket ticket, String versionId) throws Exception {
		IFileRetriever retriever = (IFileRetriever) client.call(STORAGE, "GetObjectVersion", ticket, versionId);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] block = retriever.NextBytes(); block.length > 0; block = retriever.NextBytes()) {
			out.write(block);
		}
		retriever.Close();
		return out.toString();
	}

	private static String[] list(ArmiClient client, PROTicket ticket, String method, Object... args) throws Exception {
		Object[] all = new Object[args.length + 1];
		all[0] = ticket;
		System.arraycopy(args, 0, all, 1, args.length);
		return (String[]) client.call(STORAGE, method, all);
	}

	private static PROEntityAuthorization grant(int entity, int rights) {
		PROEntityAuthorization authorization = new PROEntityAuthorization();
		authorization.entity = entity;
		authorization.authorization = rights;
		return authorization;
	}

	private static void refused(Message expected, Executable call) {
		assertEquals(expected.getCode(), assertThrows(UserException.class, call).getErrorCode());
	}

	private static Path workspace(String... parts) {
		return dataDir.resolve(Path.of("Data/Storage", parts).toString());
	}

	@Test
	void bucketsAreCreatedRenamedUpdatedListedAndDeletedWithTheirDirectories() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			client.call(STORAGE, "CreateBucket", admin, ROOT, "Archive", List.of());
			client.call(STORAGE, "CreateBucket", admin, new String[] {"Archive"}, "2023", List.of());
			assertTrue(Files.isDirectory(workspace("Archive", "2023")));
			refused(Message.PROMSG_PROS_BUCKETEXISTS, () -> client.call(STORAGE, "CreateBucket", admin, ROOT, "ARCHIVE", List.of()));

			client.call(STORAGE, "RenameBucket", admin, new String[] {"Archive", "2023"}, "2023", "2024");
			assertArrayEquals(new String[] {"2024"}, list(client, admin, "ListBuckets", new String[] {"Archive"}, 0, 0));
			assertTrue(Files.isDirectory(workspace("Archive", "2024")));
			assertFalse(Files.exists(workspace("Archive", "2023")));

			client.call(STORAGE, "UpdateBucket", admin, new String[] {"Archive", "2024"}, List.of(grant(0, 7), grant(1, 4)));
			@SuppressWarnings("unchecked")
			PROBucketInfo info = ((List<PROBucketInfo>) client.call(STORAGE, "GetBucketInfo", admin, new String[] {"Archive"}, new String[] {"2024"})).get(0);
			assertEquals(Set.of(0, 1), info.authorization.stream().map(a -> a.entity).collect(Collectors.toSet()));

			client.call(STORAGE, "DeleteBucket", admin, new String[] {"Archive"});
			assertFalse((Boolean) client.call(STORAGE, "ExistsBucket", admin, new String[] {"Archive"}));
			assertFalse(Files.exists(workspace("Archive")));
			refused(Message.PROMSG_PROS_DELSYSBUCK, () -> client.call(STORAGE, "DeleteBucket", admin, new String[] {"UserData"}));
		}
	}

	@Test
	void anObjectVersionIsStoredInTheWorkspaceReadBackRenamedAndDeleted() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			client.call(STORAGE, "CreateBucket", admin, ROOT, "Reports", List.of());
			String version = put(client, admin, new String[] {"Reports"}, "q1", "first quarter");
			assertEquals("first quarter", Files.readString(workspace("Reports", "q1", version)));
			assertEquals("first quarter", read(client, admin, version));
			assertArrayEquals(new String[] {"q1"}, list(client, admin, "ListObjects", new String[] {"Reports"}, 0, 0));
			assertArrayEquals(new String[] {version}, list(client, admin, "ListVersions", new String[] {"Reports"}, "q1", 0, 0));

			client.call(STORAGE, "RenameObject", admin, new String[] {"Reports"}, "q1", "quarter1");
			assertEquals("first quarter", read(client, admin, version));
			client.call(STORAGE, "DeleteObjectAllVersions", admin, new String[] {"Reports"}, "quarter1");
			assertEquals(0, list(client, admin, "ListObjects", new String[] {"Reports"}, 0, 0).length);
			assertFalse(Files.exists(workspace("Reports", "quarter1")));
			refused(Message.PROMSG_DAO_OBJECTNEXIST, () -> client.call(STORAGE, "GetObjectVersion", admin, version));
		}
	}

	@Test
	void theApiStorageServiceStoresAndReadsBackThroughItsOwnRetrievers() throws Exception {
		try (ArmiClient client = connect()) {
			String ticket = (String) client.call("API-AuthenticationService-1.0", "Login", DNS, "ROOT", "admin", "admin");
			String api = "API-StorageService-1.0";
			client.call(api, "CreateBucket", ticket, ROOT, "ApiData");
			Api.FileRetrieverSkeleton upload = new Api.FileRetrieverSkeleton() {
				private boolean sent;

				public int GetSize() {
					return 5;
				}

				public String GetName() {
					return "api.txt";
				}

				public byte[] GetBytes(int offset, int length) {
					byte[] block = sent ? new byte[0] : "hello".getBytes();
					sent = true;
					return block;
				}

				public int TransferComplete(int transferred) {
					return transferred;
				}
			};
			String version = (String) client.call(api, "PutObjectVersion", ticket, new String[] {"ApiData"}, "greeting", "api.txt", upload);
			Api.IFileRetriever download = (Api.IFileRetriever) client.call(api, "GetObjectVersion", ticket, version);
			assertEquals(5, download.GetSize());
			assertEquals("hello", new String(download.GetBytes(0, 5)));
			download.TransferComplete(5);
			assertEquals(version, ((Api.ObjectInfo) client.call(api, "GetObjectInfo", ticket, new String[] {"ApiData"}, "greeting")).lastVersionID);
			assertEquals(1, ((Api.BucketInfo) client.call(api, "GetBucketInfo", ticket, ROOT, "ApiData")).objects);
			client.call(api, "DeleteObjectAllVersions", ticket, new String[] {"ApiData"}, "greeting");
			assertEquals(0, ((Api.BucketInfo) client.call(api, "GetBucketInfo", ticket, ROOT, "ApiData")).objects);
		}
	}

	@Test
	void rightsOnBucketsAndObjectsAreEnforced() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			PROUser bob = new PROUser();
			bob.environment = "ROOT";
			bob.username = "storagebob";
			client.call("PROAuthenticationService", "AddUser", admin, bob, "Bob", "", "secret-12");
			PROTicket bobs = (PROTicket) client.call("PROAuthenticationService", "Login", DNS, "ROOT", "storagebob", "secret-12");
			int b = bobs.user.entity;
			client.call(STORAGE, "CreateBucket", admin, ROOT, "Team", List.of(grant(0, 7), grant(b, 1)));
			client.call(STORAGE, "CreateBucket", admin, new String[] {"Team"}, "Shared", List.of(grant(0, 7), grant(b, 5)));
			client.call(STORAGE, "CreateBucket", admin, new String[] {"Team"}, "Secret", List.of(grant(0, 7)));
			String adminsVersion = put(client, admin, new String[] {"Team", "Shared"}, "plan", "admin only", grant(0, 7));

			refused(Message.PROMSG_PROS_NOAUTHBUCK_W, () -> client.call(STORAGE, "CreateBucket", bobs, ROOT, "Mine", List.of()));
			refused(Message.PROMSG_PROS_NOAUTHBUCK_R, () -> list(client, bobs, "ListBuckets", new String[] {"Team"}, 0, 0));
			refused(Message.PROMSG_PROS_NOAUTHBUCK_X, () -> list(client, bobs, "ListObjects", new String[] {"Team", "Secret"}, 0, 0));
			assertArrayEquals(new String[] {"plan"}, list(client, bobs, "ListObjects", new String[] {"Team", "Shared"}, 0, 0));
			refused(Message.PROMSG_PROS_NOAUTHOBJ_R, () -> read(client, bobs, adminsVersion));
			refused(Message.PROMSG_PROS_NOAUTHOBJ_R, () -> client.call("RestServerHelperService", "GetObjectVersionUri", bobs, new String[] {adminsVersion}));
			refused(Message.PROMSG_PROS_NOAUTHBUCK_W, () -> put(client, bobs, new String[] {"Team", "Shared"}, "notes", "bob"));
			refused(Message.PROMSG_PROS_NOAUTHBUCK_W, () -> client.call(STORAGE, "DeleteObjectVersion", bobs, new String[] {adminsVersion}));
			refused(Message.PROMSG_PROS_NOAUTHBUCK_W, () -> client.call(STORAGE, "DeleteBucket", bobs, new String[] {"Team", "Shared"}));

			client.call(STORAGE, "UpdateObject", admin, new String[] {"Team", "Shared"}, "plan", List.of(grant(0, 7), grant(b, 4)));
			assertEquals("admin only", read(client, bobs, adminsVersion));
			// on premises a version has no direct URI: the check passes and the URI is empty
			assertArrayEquals(new String[] {null}, (String[]) client.call("RestServerHelperService", "GetObjectVersionUri", bobs, new String[] {adminsVersion}));
		}
	}

	@Test
	void versionsAccumulateUnderTheFirstRightsAndTheObjectGoesWithItsLastVersion() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			client.call(STORAGE, "CreateBucket", admin, ROOT, "Drafts", List.of());
			String first = put(client, admin, new String[] {"Drafts"}, "text", "one", grant(0, 7));
			Thread.sleep(1100); // versions are ordered by their creation second
			String second = put(client, admin, new String[] {"Drafts"}, " TEXT ", "two", grant(0, 7), grant(1, 7));
			assertArrayEquals(new String[] {first, second}, list(client, admin, "ListVersions", new String[] {"Drafts"}, "text", 0, 0));
			assertArrayEquals(new String[] {second}, list(client, admin, "ListVersions", new String[] {"Drafts"}, "text", 1, 1));
			@SuppressWarnings("unchecked")
			PROObjectInfo info = ((List<PROObjectInfo>) client.call(STORAGE, "GetObjectInfo", admin, new String[] {"Drafts"}, new String[] {"text"})).get(0);
			assertEquals(second, info.lastVersionID);
			assertEquals(2, info.versions);
			assertEquals(1, info.authorization.size());
			assertEquals("one", read(client, admin, first));

			client.call(STORAGE, "DeleteObjectVersion", admin, new String[] {second});
			assertFalse(Files.exists(workspace("Drafts", "text", second)));
			assertTrue((Boolean) client.call(STORAGE, "ExistsObject", admin, new String[] {"Drafts", "text"}));
			client.call(STORAGE, "DeleteObjectVersion", admin, new String[] {first});
			assertFalse((Boolean) client.call(STORAGE, "ExistsObject", admin, new String[] {"Drafts", "text"}));
		}
	}

	@Test
	void objectsAtTheRootAreStoredListedAndVersionedLikeAnyOther() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			String version = put(client, admin, ROOT, "readme", "at the root");
			assertTrue(Files.exists(workspace("readme", version)));
			assertTrue(Arrays.asList(list(client, admin, "ListObjects", ROOT, 0, 0)).contains("readme"));
			assertTrue((Boolean) client.call(STORAGE, "ExistsObject", admin, new String[] {"readme"}));
			put(client, admin, ROOT, "README", "again");
			assertEquals(2, list(client, admin, "ListVersions", ROOT, "readme", 0, 0).length);
		}
	}

	@Test
	void bucketInfosComeInPagesOf1024WithAContinuationToken() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			String parent = (String) client.call(STORAGE, "CreateBucket", admin, ROOT, "Many", List.of());
			try (Connection c = context.getBean("readWriteDataSource", DataSource.class).getConnection();
					PreparedStatement insert = c.prepareStatement("INSERT INTO ixvovex.storage_buckets (id, label, parent_id, authorization_enc)"
							+ " SELECT 'many-' || g, 'b' || g, ?, '' FROM generate_series(1, 1025) g")) {
				insert.setString(1, parent);
				insert.executeUpdate();
			}
			BucketInfosResponse first = (BucketInfosResponse) client.call(STORAGE, "RequestBucketInfos", admin, new String[] {"Many"}, "");
			assertEquals(1024, first.bucketObjectInfos.size());
			assertEquals("400", first.continuationToken);
			BucketInfosResponse last = (BucketInfosResponse) client.call(STORAGE, "RequestBucketInfos", admin, new String[] {"Many"}, first.continuationToken);
			assertEquals(1, last.bucketObjectInfos.size());
			assertEquals("", last.continuationToken);
			Set<String> labels = first.bucketObjectInfos.stream().map(i -> i.label).collect(Collectors.toSet());
			assertFalse(labels.contains(last.bucketObjectInfos.get(0).label));
			assertEquals(1, list(client, admin, "ListBuckets", new String[] {"Many"}, 1, 1024).length);
		}
	}
}
