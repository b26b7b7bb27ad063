/*
 * The static block runs once, when the first test class that extends this one is loaded, so every
 * test in the JVM shares one database, one server and one data folder. start first rebuilds the
 * database, because the later configuration update needs its tables. It then writes the
 * configuration files and rows for this run's ports and folder, and only then builds the context.
 * A failure there escapes the class initializer, so every test class based on this one fails to
 * load.
 */
package com.ixvovex.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixvovex.armi.ARMI;
import com.ixvovex.armi.ArmiClient;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Starts the server's context from ixvovex-pro.xml once for all tests, against a test database
 * that it creates fresh, with only the licence service's start-up check replaced, and calls the
 * registered services over TCP as a remote caller does.
 */
public abstract class ServerTestBase {

	protected static final String DNS = "localhost";
	/**
	 * The system property test.db can change the database name. Whatever database has this name is
	 * dropped at start.
	 */
	private static final String DB = System.getProperty("test.db", "ixvovex_test");
	/**
	 * A local PostgreSQL on its default port, reached as user postgres with an empty password,
	 * both here and in connection.properties.
	 */
	private static final String PG = "jdbc:postgresql://127.0.0.1:5432/";

	protected static GenericXmlApplicationContext context;
	protected static String serverUri;
	protected static Path dataDir;

	static {
		try {
			start();
		} catch (Exception e) {
			throw new IllegalStateException("Could not start the server for the tests", e);
		}
	}

	private static void start() throws Exception {
		createDatabase();
		int armiPort = freePort();
		int brokerPort = freePort();
		serverUri = "tcp://127.0.0.1:" + armiPort;
		dataDir = Files.createTempDirectory("pro-data");
		Path config = Files.createDirectories(dataDir.resolve("Config"));
		Files.writeString(config.resolve("connection.properties"), "jdbc.driverClassName=org.postgresql.Driver\n"
				+ "jdbc.url=" + PG + DB + "\njdbc.username=postgres\njdbc.password=\n");
		Files.writeString(config.resolve("jms-broker.properties"), "listen.uri=tcp://127.0.0.1:" + brokerPort + "\n");
		// Points seeded rows of the configuration table at this run's server URI, broker URI and
		// storage folder, so the server does not use the values from the seed script.
		try (Connection c = DriverManager.getConnection(PG + DB, "postgres", "");
				PreparedStatement update = c.prepareStatement("UPDATE ixvovex.configuration_parameters SET value = ? WHERE id = ?")) {
			setConfiguration(update, 52, serverUri);
			setConfiguration(update, 32, "tcp://127.0.0.1:" + brokerPort);
			setConfiguration(update, 111, dataDir.resolve("Data/Storage").toString());
		}
		System.setProperty("com.ixvovex.pro.PRODataDirectory", dataDir.toString());
		System.setProperty("com.ixvovex.pro.PROInstallDirectory", Path.of("dist/install").toAbsolutePath().toString());

		context = new GenericXmlApplicationContext();
		context.load("ixvovex-pro.xml");
		// It is registered after load under the same bean name, so it replaces the XML definition
		// before refresh builds any bean.
		context.registerBeanDefinition("licenseServerServiceImpl", new RootBeanDefinition(TestLicenseServerService.class));
		context.refresh();
		// No test closes the context, so the JVM's shutdown hook closes it on exit.
		context.registerShutdownHook();
	}

	/**
	 * The value binds to the first placeholder and the id to the second. If no row has that id,
	 * nothing is updated and no error is raised.
	 */
	private static void setConfiguration(PreparedStatement update, long id, String value) throws SQLException {
		update.setString(1, value);
		update.setLong(2, id);
		update.executeUpdate();
	}

	private static void createDatabase() throws SQLException, IOException {
		try (Connection c = DriverManager.getConnection(PG + "postgres", "postgres", ""); Statement s = c.createStatement()) {
			// FORCE drops the database even while other sessions, such as a server left over from
			// an earlier run, are still connected to it.
			s.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
			s.execute("CREATE DATABASE " + DB);
		}
		try (Connection c = DriverManager.getConnection(PG + DB, "postgres", ""); Statement s = c.createStatement()) {
			// Schema first, then configuration, then seed, because each later script fills tables
			// that an earlier one creates. A missing script makes getResourceAsStream return null,
			// and the read then throws.
			for (String script : new String[] {"schema", "configuration", "seed"}) {
				s.execute(new String(ServerTestBase.class.getResourceAsStream("/db/" + script + ".sql").readAllBytes()));
			}
		}
	}

	private static int freePort() throws IOException {
		// Port 0 lets the operating system choose a free port. The socket closes again before the
		// port is returned, so the server can bind it later.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A new connection to the server, as a remote caller opens one. */
	protected static ArmiClient connect() {
		// Each call opens a separate connection; the tests close it with try-with-resources.
		return ARMI.connect(serverUri);
	}

	/** The seeded root administrator's ticket. */
	protected static PROTicket logOnAsAdmin(ArmiClient client) throws Exception {
		return (PROTicket) client.call("PROAuthenticationService", "Login", DNS, "ROOT", "admin", "admin");
	}

	/** Adds a plain user of the ROOT environment and logs it on. */
	protected static PROTicket logOnAsNewUser(ArmiClient client, String username) throws Exception {
		PROUser user = new PROUser();
		user.environment = "ROOT";
		user.username = username;
		client.call("PROAuthenticationService", "AddUser", logOnAsAdmin(client), user, username, "", "Secret-Passw0rd-1");
		return (PROTicket) client.call("PROAuthenticationService", "Login", DNS, "ROOT", username, "Secret-Passw0rd-1");
	}

	/** A remote call that the server refuses with the code of the expected message. */
	protected static void assertRefused(Message expected, Executable call) {
		// Fails if the call throws nothing or throws some other type. Otherwise it compares the
		// server's error code with the code of the expected message.
		assertEquals(expected.getCode(), assertThrows(UserException.class, call).getErrorCode());
	}

	protected static <T> T bean(Class<T> type) {
		// Spring throws if the context holds no bean of that type, or more than one.
		return context.getBean(type);
	}
}
