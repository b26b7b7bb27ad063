package com.ixvovex.pro;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.armi.IObject;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.publishing.IPROPublishCallback;
import com.ixvovex.pro.armi.publishing.PROIxvovex;
import com.ixvovex.pro.armi.publishing.PROIxvovexEntry;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.publishing.PROPublishingInfo;
import com.ixvovex.pro.armi.publishing.PublishAction;
import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.common.context.ExecutionContextService;
import com.ixvovex.pro.data.dao.IPROAuthenticationUserDao;
import com.ixvovex.pro.data.dao.IPROPublishingProjectDao;
import com.ixvovex.pro.dataSession.DataSessionDto;
import com.ixvovex.pro.dataSession.DataSessionManagerService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Published runtime versions and apps, made as the publishing services make them (the runtime
 * version's archive holds the session program stand-in), data sessions, users, and remote objects
 * that a test implements.
 */
public abstract class AppTestBase extends ServerTestBase {

	/** The runtime version that publish() uses unless told otherwise. */
	protected static final String RUNTIME = "25.1.0";
	/** A runtime version published from another server: this one has no folder for it, so its sessions cannot start here. */
	protected static final String ELSEWHERE = "25.9.9";

	/** App name version 1.0 of RUNTIME, as the next method publishes it. */
	protected static PROProject publish(String name, String authorization) throws Exception {
		// Uses RUNTIME, so every app published this way shares that one runtime version.
		return publish(name, authorization, RUNTIME);
	}

	/**
	 * App name version 1.0 of that runtime version (published first if it is not yet), published by
	 * the root administrator as a WebUI app; a non-empty authorization (EntityAuthorizationList
	 * form) then replaces the publisher's rights.
	 */
	protected static synchronized PROProject publish(String name, String authorization, String runtime) throws Exception {
		// The method is synchronized, so two tests cannot both find a runtime unpublished and
		// publish it twice.
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			// A null name in the returned version info means this runtime version is not published
			// yet.
			if (((PROIxvovexEntry) client.call("PROPublishingService", "GetIxvovexVersionInfo", admin, runtime(runtime))).ixvovex.name == null) {
				Progress progress = publishRuntime(client, admin, runtime, "Client.zip");
				assertNull(progress.error);
				if (runtime.equals(ELSEWHERE)) {
					// The runtime then stays in the database but its files are gone from this
					// server's folder, which is what makes ELSEWHERE unstartable here.
					FileUtils.deleteDirectory(dataDir.resolve("Data/Publishing/IXVOVEX").resolve(progress.info.serviceName).toFile());
				}
			}
			PROProject app = project(name, "1.0");
			assertNull(publishApp(client, admin, app, runtime, "webui").error);
			// An empty authorization keeps the rights the publisher got; only a non-empty one
			// replaces them.
			if (!authorization.isEmpty()) {
				client.call("PROPublishingService", "UpdateProjectInfo", admin, app, name, runtime, List.of(),
						EntityAuthorizationList.createPROEntityAuthorizationList(authorization), "");
			}
			return app;
		}
	}

	/** PublishIxvovexVersion of an archive (as the next method makes it) with the session program stand-in. */
	protected static Progress publishRuntime(ArmiClient client, PROTicket ticket, String version, String clientFile) throws Exception {
		// The path is relative to the working directory, so tests must run from the project root.
		return publishRuntime(client, ticket, version, clientFile, Files.readString(Path.of("stubs/session/IxvovexPROSession")));
	}

	/** PublishIxvovexVersion of an archive as IxvovexPublisher reads it: its manifest (naming clientFile), Client.zip and Bin/IxvovexPROSession. */
	protected static Progress publishRuntime(ArmiClient client, PROTicket ticket, String version, String clientFile, String program) throws Exception {
		// The version is inserted unescaped, so it must hold no quote or backslash; "25.1.0" gives
		// {"id":"25.1.0",...}.
		String manifest = "{\"id\":\"" + version + "\",\"description\":\"Runtime " + version
				+ "\",\"architecture\":\"linux64\",\"client\":\"" + clientFile + "\"}";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The zip is closed before toByteArray below, since closing writes the central directory;
		// bytes taken earlier would not form a readable archive.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("Manifest.json"));
			zip.write(manifest.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("Client.zip"));
			zip.write(new byte[] {1, 2, 3});
			zip.putNextEntry(new ZipEntry("Bin/IxvovexPROSession"));
			zip.write(program.getBytes(StandardCharsets.UTF_8));
		}
		Progress progress = new Progress();
		// Callers read progress.error and progress.info straight after this call, as publish()
		// does.
		client.call("PROPublishingService", "PublishIxvovexVersion", ticket, file("Ixvovex-" + version + ".zip", bytes.toByteArray()), progress);
		return progress;
	}

	/** PROPublishingServiceV2's PublishProject of an app package. */
	protected static Progress publishApp(ArmiClient client, PROTicket ticket, PROProject app, String runtime, String sessionType) throws Exception {
		Progress progress = new Progress();
		client.call("PROPublishingServiceV2", "PublishProject", ticket, app, "", file(app.name + ".aimmspack", new byte[] {7, 7, 7}),
				runtime, List.of(), new PublishAction(), "", sessionType, progress);
		return progress;
	}

	protected static PROProject project(String name, String version) {
		PROProject project = new PROProject();
		project.name = name;
		project.version = version;
		return project;
	}

	protected static PROIxvovex runtime(String name) {
		PROIxvovex runtime = new PROIxvovex();
		runtime.name = name;
		return runtime;
	}

	/** What publishing reports to its callback. */
	public static final class Progress implements IPROPublishCallback {
		/**
		 * Every progress message is kept in order; onComplete keeps only info, and error holds the
		 * last error reported, null if none.
		 */
		public final List<String> messages = new ArrayList<>();
		public PROPublishingInfo info;
		public String error;

		@Override public void onProgress(String message) { messages.add(message); }
		@Override public void onComplete(String message, PROPublishingInfo info) { this.info = info; }
		@Override public void onError(String message) { error = message; }
		@Override public int getLocalObjectId() { return 0; }
		@Override public void heartbeat() { }
		@Override public boolean refersToSameObject(IObject other) { return other == this; }
		@Override public String getVersion() { return ""; }
	}

	/** Starts a WebUI data session of the root administrator as the app launcher does; returns its session id. */
	protected static String startDataSession(PROProject app, String seatId) throws Exception {
		// The DAO lookups below need an execution context for DNS; the finally block ends it even
		// when launching fails.
		ExecutionContextManager.startContext(bean(ExecutionContextService.class).getExecutionContextByDnsName(DNS));
		try {
			String sessionId = UUID.randomUUID().toString();
			DataSessionDto dto = new DataSessionDto(sessionId, bean(IPROPublishingProjectDao.class).getProject(app.name, app.version),
					bean(IPROAuthenticationUserDao.class).getUser(0), "device-" + sessionId, seatId);
			inTransaction(() -> bean(DataSessionManagerService.class).launchDataSession(dto));
			return sessionId;
		} finally {
			ExecutionContextManager.endContext();
		}
	}

	protected static <T> T inTransaction(Callable<T> work) {
		// Checked exceptions come out as IllegalStateException; being unchecked, they make
		// TransactionTemplate roll back.
		return new TransactionTemplate(context.getBean("tm", PlatformTransactionManager.class)).execute(status -> {
			try {
				return work.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Waits until nothing listens at the uri's host and port any more. */
	protected static void awaitClosed(URI uri) throws InterruptedException {
		// Up to 100 tries 100 ms apart, about 10 s. A connection that succeeds means something
		// still listens; a refused one ends the wait.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
				Thread.sleep(100);
			} catch (IOException closed) {
				return;
			}
		}
		throw new AssertionError(uri + " still listens");
	}

	/** A remote callback of that interface that puts the arguments of each call into calls. */
	protected static <T> T recorder(Class<T> type, BlockingQueue<Object[]> calls) {
		return remote(type, (method, args) -> {
			// Every call answers null, so the interface's methods must return void or an object; a
			// primitive result would make the proxy throw NullPointerException.
			calls.add(args);
			return null;
		});
	}

	/** A file retriever that hands out the data in one block. */
	protected static IFileRetriever file(String name, byte[] data) {
		// The first NextBytes gives all the data and the second an empty block; the iterator is
		// shared, so a third call throws NoSuchElementException and the retriever can be read only
		// once.
		Iterator<byte[]> blocks = List.of(data, new byte[0]).iterator();
		return remote(IFileRetriever.class, (method, args) -> switch (method) {
		// Widened to long; for the three-byte app package this is 3.
		case "GetSize" -> (long) data.length;
		case "GetName" -> name;
		case "NextBytes" -> blocks.next();
		default -> null;
		});
	}

	/** A remote object of that interface whose methods answer as answer says (method name, arguments). */
	private static <T> T remote(Class<T> type, BiFunction<String, Object[], Object> answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> switch (method.getName()) {
		// Identity-based, so two proxies are never equal even when they wrap the same answer.
		case "getLocalObjectId", "hashCode" -> System.identityHashCode(proxy);
		case "equals", "refersToSameObject" -> proxy == args[0];
		case "getVersion", "toString" -> type.getSimpleName();
		case "heartbeat" -> null;
		// Proxy passes null for methods without arguments; an empty array is passed instead, so
		// answer never sees null.
		default -> answer.apply(method.getName(), args == null ? new Object[0] : args);
		}));
	}
}
