package com.ixvovex.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.common.context.ExecutionContextService;
import com.ixvovex.pro.data.dao.IPROAuthenticationUserDao;
import com.ixvovex.pro.data.dao.IPROPublishingIxvovexDao;
import com.ixvovex.pro.data.dao.IPROPublishingProjectDao;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.dataSession.DataSessionDto;
import com.ixvovex.pro.dataSession.DataSessionManagerService;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;

import org.junit.jupiter.api.function.Executable;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Published apps made through the DAOs (one IXVOVEX version, whose folder holds the session program
 * stand-in, and projects of it), data sessions, users, and remote objects that a test implements.
 */
public abstract class AppTestBase extends ServerTestBase {

	private static PROPublishingIxvovex ixvovex;

	/** A project "name" version 1.0 with that authorization list (EntityAuthorizationList form). */
	protected static synchronized PROProject publish(String name, String authorization) throws Exception {
		if (ixvovex == null) {
			PROPublishingIxvovex version = new PROPublishingIxvovex();
			version.setName("25.1.0");
			version.setServiceName(UUID.randomUUID().toString());
			version.setRuntime("Linux");
			version.setArchitecture("x64");
			ixvovex = inTransaction(() -> bean(IPROPublishingIxvovexDao.class).create(version));
			Path folder = dataDir.resolve("Data/Publishing/IXVOVEX").resolve(version.getServiceName());
			Path program = Files.createDirectories(folder.resolve("Bin")).resolve("IxvovexPROSession");
			Files.copy(Path.of("stubs/session/IxvovexPROSession"), program);
			program.toFile().setExecutable(true);
			Files.writeString(folder.resolve("Manifest.json"), "{\"id\": \"25.1.0\"}");
		}
		PROProject project = new PROProject();
		project.name = name;
		project.version = "1.0";
		PROPublishingProject pproject = new PROPublishingProject(project);
		pproject.setIxvovexVersion(ixvovex);
		pproject.setAuthorization(authorization);
		inTransaction(() -> bean(IPROPublishingProjectDao.class).create(pproject));
		return project;
	}

	/** Starts a WebUI data session of the root administrator as the app launcher does; returns its session id. */
	protected static String startDataSession(PROProject app, String seatId) throws Exception {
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

	private static <T> T inTransaction(Callable<T> work) {
		return new TransactionTemplate(context.getBean("tm", PlatformTransactionManager.class)).execute(status -> {
			try {
				return work.call();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Adds a plain user of the ROOT environment and logs it on. */
	protected static PROTicket logOnAsNewUser(ArmiClient client, String username) throws Exception {
		PROUser user = new PROUser();
		user.environment = "ROOT";
		user.username = username;
		client.call("PROAuthenticationService", "AddUser", logOnAsAdmin(client), user, username, "", "Secret-Passw0rd-1");
		return (PROTicket) client.call("PROAuthenticationService", "Login", DNS, "ROOT", username, "Secret-Passw0rd-1");
	}

	protected static void assertRefused(Message expected, Executable call) {
		assertEquals(expected.getCode(), assertThrows(UserException.class, call).getErrorCode());
	}

	/** Waits until nothing listens at the uri's host and port any more. */
	protected static void awaitClosed(URI uri) throws InterruptedException {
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
			calls.add(args);
			return null;
		});
	}

	/** A file retriever that hands out the data in one block. */
	protected static IFileRetriever file(String name, byte[] data) {
		Iterator<byte[]> blocks = List.of(data, new byte[0]).iterator();
		return remote(IFileRetriever.class, (method, args) -> switch (method) {
		case "GetSize" -> (long) data.length;
		case "GetName" -> name;
		case "NextBytes" -> blocks.next();
		default -> null;
		});
	}

	/** A remote object of that interface whose methods answer as answer says (method name, arguments). */
	private static <T> T remote(Class<T> type, BiFunction<String, Object[], Object> answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> switch (method.getName()) {
		case "getLocalObjectId", "hashCode" -> System.identityHashCode(proxy);
		case "equals", "refersToSameObject" -> proxy == args[0];
		case "getVersion", "toString" -> type.getSimpleName();
		case "heartbeat" -> null;
		default -> answer.apply(method.getName(), args == null ? new Object[0] : args);
		}));
	}
}
