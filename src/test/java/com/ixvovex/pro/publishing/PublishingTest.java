package com.ixvovex.pro.publishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ixvovex.pro.data.i18n.MessageSupport.Message.*;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.armi.IObject;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.ServerTestBase;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.publishing.IPROPublishCallback;
import com.ixvovex.pro.armi.publishing.PROIxvovex;
import com.ixvovex.pro.armi.publishing.PROIxvovexEntry;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.publishing.PROProjectEntry;
import com.ixvovex.pro.armi.publishing.PROPublishingInfo;
import com.ixvovex.pro.armi.publishing.PublishAction;
import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.data.i18n.IMessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class PublishingTest extends ServerTestBase {

	/** A runtime version and two versions of an app of it, published once for the tests that read them. */
	static final String RUNTIME = "24.1.1";
	static final String PUBLISHING = "PROPublishingService";

	@BeforeAll
	static void publishRuntimeAndApp() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket ticket = logOnAsAdmin(client);
			assertNotNull(publishRuntime(client, ticket, RUNTIME, "Client.zip").info);
			assertNotNull(publishApp(client, ticket, project("Planner", "1.0"), RUNTIME, "webui").info);
			assertNotNull(publishApp(client, ticket, project("Planner", "2.0"), RUNTIME, "webui").info);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void runtimeVersionsArePublishedReadUpdatedListedAndDeleted() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket ticket = logOnAsAdmin(client);
			Progress progress = publishRuntime(client, ticket, "4.96.1", "Client.zip");
			assertNull(progress.error);
			assertEquals("4.96.1", progress.info.name);
			assertTrue(progress.messages.size() > 3, progress.messages.toString());
			assertTrue(Files.isRegularFile(dataDir.resolve("Data/Publishing/IXVOVEX").resolve(progress.info.serviceName).resolve("Bin/IxvovexPROSession")));
			assertNull(publishRuntime(client, ticket, "4.96.2", "Client.zip").error);

			PROIxvovex version = runtime("4.96.1");
			PROIxvovexEntry entry = (PROIxvovexEntry) client.call(PUBLISHING, "GetIxvovexVersionInfo", ticket, version);
			assertEquals("Runtime 4.96.1", entry.description);
			assertEquals("linux64", entry.architecture);
			entry = (PROIxvovexEntry) client.call(PUBLISHING, "UpdateIxvovexVersionInfo", ticket, version, "Renamed", List.of());
			assertEquals("Renamed", ((PROIxvovexEntry) client.call(PUBLISHING, "GetIxvovexVersionInfo", ticket, version)).description);
			assertEquals(List.of(RUNTIME, "4.96.1", "4.96.2"), runtimeNames(client, ticket));

			assertEquals(0, client.call(PUBLISHING, "DeleteIxvovexVersion", ticket, version));
			assertNull(((PROIxvovexEntry) client.call(PUBLISHING, "GetIxvovexVersionInfo", ticket, version)).ixvovex.name);
			// Only the runtime versions that no app uses go.
			assertEquals(1, client.call(PUBLISHING, "DeleteUnusedIxvovexVersions", ticket));
			assertEquals(List.of(RUNTIME), runtimeNames(client, ticket));
		}
	}

	@Test
	void runtimeVersionRefusals() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket ticket = logOnAsAdmin(client);
			assertRefusedTo(PROMSG_PROP_AIMEXISTS, publishRuntime(client, ticket, RUNTIME, "Client.zip"));
			assertRefusedTo(PROMSG_PROP_INVAIMNAME, publishRuntime(client, ticket, "4:96", "Client.zip"));
			assertRefusedTo(PROMSG_PROP_AIMFILEMIS, publishRuntime(client, ticket, "4.97.0", "Missing.zip"));
			assertNull(((PROIxvovexEntry) client.call(PUBLISHING, "GetIxvovexVersionInfo", ticket, runtime("4.97.0"))).ixvovex.name);
			assertRefused(PROMSG_PROP_DELLINKEDPROJECTS, () -> client.call(PUBLISHING, "DeleteIxvovexVersion", ticket, runtime(RUNTIME)));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void appsArePublishedReadUpdatedListedAndDeleted() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket ticket = logOnAsAdmin(client);
			PROProject app = project("Scheduler", "1.0");
			Progress progress = publishApp(client, ticket, app, RUNTIME, "webui");
			assertNull(progress.error);
			assertEquals("Scheduler", progress.info.name);

			PROProjectEntry entry = (PROProjectEntry) client.call(PUBLISHING, "GetProjectInfo", ticket, app);
			assertEquals("Scheduler", entry.description);
			assertEquals(RUNTIME, entry.ixvovex.ixvovex.name);
			entry = (PROProjectEntry) client.call(PUBLISHING, "UpdateProjectInfo", ticket, app, "Plans shifts", RUNTIME, List.of(), List.of(), "");
			assertEquals("Plans shifts", entry.description);
			assertTrue(((List<PROProjectEntry>) client.call(PUBLISHING, "RetrieveProjectList", ticket)).stream()
					.anyMatch(e -> e.project.name.equals("Scheduler") && e.description.equals("Plans shifts")));

			assertEquals(0, client.call(PUBLISHING, "DeleteProject", ticket, app));
			assertRefused(PROMSG_PROP_INVMODREF, () -> client.call(PUBLISHING, "GetProjectInfo", ticket, app));
		}
	}

	@Test
	@Disabled("Verify sessions are not yet recorded as finished on premises (job/runner, another issue): publishing ends with PROMSG_PROP_CANNOTVERIF")
	void publishingAnAppRunsItsVerifySession() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket ticket = logOnAsAdmin(client);
			PROProject app = project("Verified", "1.0");
			Progress progress = new Progress();
			client.call(PUBLISHING, "PublishProject", ticket, app, "", new Upload("Verified.aimmspack", new byte[] {7}), RUNTIME, List.of(),
					new PublishAction(), "", progress);
			assertTrue(progress.messages.contains("Running verify session"), progress.messages.toString());
			assertNull(progress.error);
			assertEquals(0, client.call(PUBLISHING, "DeleteProject", ticket, app));
		}
	}

	@Test
	void appPublishingRefusals() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket ticket = logOnAsAdmin(client);
			assertRefusedTo(PROMSG_PROP_INVMODNAME, publishApp(client, ticket, project("Plan:ner", "1.0"), RUNTIME, "webui"));
			assertRefusedTo(PROMSG_PROP_INVMODNAME, publishApp(client, ticket, project("Planner", "1 1"), RUNTIME, "webui"));
			assertRefusedTo(PROMSG_PROP_MODEXISTS, publishApp(client, ticket, project("Planner", "1.0"), RUNTIME, "webui"));
			assertRefusedTo(PROMSG_DAO_OBJECTNEXIST, publishApp(client, ticket, project("Planner", "3.0"), "9.9.9", "webui"));
			Progress notAnArchive = new Progress();
			client.call("PROPublishingServiceV2", "PublishProject", ticket, project("Planner", "3.0"), "", new Upload("Planner.zip", new byte[] {7}),
					RUNTIME, List.of(), new PublishAction(), "", "webui", notAnArchive);
			assertRefusedTo(PROMSG_PROP_INVPACK, notAnArchive);
			assertRefused(PROMSG_PROP_INVMODREF, () -> client.call(PUBLISHING, "GetProjectInfo", ticket, project("Planner", "3.0")));
		}
	}

	// ---------------------------------------------------------------------------------------------

	static Progress publishRuntime(ArmiClient client, PROTicket ticket, String version, String clientFile) throws Exception {
		Progress progress = new Progress();
		client.call("PROPublishingService", "PublishIxvovexVersion", ticket, new Upload("Ixvovex-" + version + ".zip", runtimeArchive(version, clientFile)), progress);
		return progress;
	}

	static Progress publishApp(ArmiClient client, PROTicket ticket, PROProject app, String runtime, String sessionType) throws Exception {
		Progress progress = new Progress();
		client.call("PROPublishingServiceV2", "PublishProject", ticket, app, "", new Upload(app.name + ".aimmspack", new byte[] {7, 7, 7}),
				runtime, List.of(), new PublishAction(), "", sessionType, progress);
		return progress;
	}

	static PROProject project(String name, String version) {
		PROProject project = new PROProject();
		project.name = name;
		project.version = version;
		return project;
	}

	static PROIxvovex runtime(String name) {
		PROIxvovex runtime = new PROIxvovex();
		runtime.name = name;
		return runtime;
	}

	@SuppressWarnings("unchecked")
	static List<String> runtimeNames(ArmiClient client, PROTicket ticket) throws Exception {
		return ((List<PROIxvovexEntry>) client.call(PUBLISHING, "RetrieveIxvovexList", ticket)).stream().map(e -> e.ixvovex.name).sorted().toList();
	}

	/**
	 * Publishing reports a refusal only to the callback: "... [error code]", or the bare message
	 * where it rewraps a DaoException.
	 */
	static void assertRefusedTo(Message expected, Progress progress) {
		assertNull(progress.info);
		assertNotNull(progress.error);
		assertTrue(progress.error.endsWith("[error " + expected.getCode() + "]")
				|| progress.error.equals(bean(IMessageSupport.class).getMessage(expected)), progress.error);
	}

	static void assertRefused(Message expected, Executable call) {
		assertEquals(expected.getCode(), assertThrows(UserException.class, call).getErrorCode());
	}

	static byte[] runtimeArchive(String version, String clientFile) throws IOException {
		String manifest = "{\"id\":\"" + version + "\",\"description\":\"Runtime " + version
				+ "\",\"architecture\":\"linux64\",\"client\":\"" + clientFile + "\"}";
		return zip("Manifest.json", manifest.getBytes(StandardCharsets.UTF_8), "Client.zip", new byte[] {1, 2, 3},
				"Bin/IxvovexPROSession", Files.readAllBytes(Path.of("stubs/session/IxvovexPROSession")));
	}

	static byte[] zip(Object... namesAndContents) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
				zip.write((byte[]) namesAndContents[i + 1]);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** The client's side of a remote object: the ARMI stand-in exports it to the server. */
	abstract static class ClientObject implements IObject {
		@Override
		public int getLocalObjectId() {
			return 0;
		}

		@Override
		public void heartbeat() {
		}

		@Override
		public boolean refersToSameObject(IObject other) {
			return other == this;
		}

		@Override
		public String getVersion() {
			return "";
		}
	}

	/** A file handed over in blocks, as a client uploads it. */
	static final class Upload extends ClientObject implements IFileRetriever {
		private final String name;
		private final byte[] data;
		private int position;

		Upload(String name, byte[] data) {
			this.name = name;
			this.data = data;
		}

		@Override
		public long GetSize() {
			return data.length;
		}

		@Override
		public String GetName() {
			return name;
		}

		@Override
		public byte[] NextBytes() {
			byte[] block = Arrays.copyOfRange(data, position, Math.min(data.length, position + 4096));
			position += block.length;
			return block;
		}

		@Override
		public void Close() {
		}
	}

	static final class Progress extends ClientObject implements IPROPublishCallback {
		final List<String> messages = new ArrayList<>();
		PROPublishingInfo info;
		String error;

		@Override
		public void onProgress(String message) {
			messages.add(message);
		}

		@Override
		public void onComplete(String message, PROPublishingInfo info) {
			this.info = info;
		}

		@Override
		public void onError(String message) {
			error = message;
		}
	}
}
