/*
 * Exercises the publishing, tagging, category and user-app services of a running server end to end
 * through an ArmiClient, each call naming its service and operation as strings. A one-time set-up
 * publishes the Planner app, which several tests read, and the tests share one database, so apps
 * and categories made in one test may show up in another's listings. Refusals arrive in two ways:
 * as exceptions from the call, checked with assertRefused, or only in the Progress callback's
 * error, checked with assertRefusedTo. A JDBC helper edits account limits in the database
 * directly.
 */
package com.ixvovex.pro.publishing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.ixvovex.pro.data.i18n.MessageSupport.Message.*;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.AppTestBase;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROEnvInfo;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.project.Category;
import com.ixvovex.pro.armi.project.FullProjectInfo;
import com.ixvovex.pro.armi.publishing.PROClientSetup;
import com.ixvovex.pro.armi.publishing.PROIxvovex;
import com.ixvovex.pro.armi.publishing.PROIxvovexEntry;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.publishing.PROProjectEntry;
import com.ixvovex.pro.armi.publishing.PROSessionLimits;
import com.ixvovex.pro.armi.publishing.PROVersion;
import com.ixvovex.pro.armi.publishing.PROWorkerSetup;
import com.ixvovex.pro.armi.publishing.PublishAction;
import com.ixvovex.pro.data.i18n.IMessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PublishingTest extends AppTestBase {

	/**
	 * Service names passed as the first argument of client.call.
	 */
	static final String PUBLISHING = "PROPublishingService";
	static final String CATEGORIES = "ProjectCategoryService";
	static final String USER_APPS = "UserProjectService";

	/** Two versions of an app of RUNTIME, published once for the tests that read them. */
	@BeforeAll
	static void publishPlanner() throws Exception {
		// The base class's publish adds Planner, and the client call then adds version 2.0 on
		// RUNTIME with the webui type; a non-null info shows that it succeeded. Later tests rely
		// on Planner 1.0 and 2.0 both existing.
		publish("Planner", "");
		try (ArmiClient client = connect()) {
			assertNotNull(publishApp(client, logOnAsAdmin(client), project("Planner", "2.0"), RUNTIME, "webui").info);
		}
	}

	@Test
	void runtimeVersionsArePublishedReadUpdatedListedAndDeleted() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket ticket = logOnAsAdmin(client);
			// Publishing reports through Progress: a null error, info naming 4.96.1 and more than
			// three messages show that the upload went through.
			Progress progress = publishRuntime(client, ticket, "4.96.1", "Client.zip");
			assertNull(progress.error);
			assertEquals("4.96.1", progress.info.name);
			assertTrue(progress.messages.size() > 3, progress.messages.toString());
			// The runtime is unpacked under the data directory, in a folder named by the returned
			// serviceName, and must contain the session binary.
			assertTrue(Files.isRegularFile(dataDir.resolve("Data/Publishing/IXVOVEX").resolve(progress.info.serviceName).resolve("Bin/IxvovexPROSession")));
			// A second version is published so the listing and the unused-version cleanup below
			// cover more than one new runtime.
			assertNull(publishRuntime(client, ticket, "4.96.2", "Client.zip").error);

			PROIxvovex version = runtime("4.96.1");
			PROIxvovexEntry entry = (PROIxvovexEntry) client.call(PUBLISHING, "GetIxvovexVersionInfo", ticket, version);
			assertEquals("Runtime 4.96.1", entry.description);
			assertEquals("linux64", entry.architecture);
			client.call(PUBLISHING, "UpdateIxvovexVersionInfo", ticket, version, "Renamed", List.of());
			assertEquals("Renamed", ((PROIxvovexEntry) client.call(PUBLISHING, "GetIxvovexVersionInfo", ticket, version)).description);
			assertTrue(runtimeNames(client, ticket).containsAll(List.of(RUNTIME, "4.96.1", "4.96.2")));

			// A return of 0 means the version was deleted; reading it again then gives an entry
			// whose runtime name is null instead of an error.
			assertEquals(0, client.call(PUBLISHING, "DeleteIxvovexVersion", ticket, version));
			assertNull(((PROIxvovexEntry) client.call(PUBLISHING, "GetIxvovexVersionInfo", ticket, version)).ixvovex.name);
			// Only the runtime versions that no app uses go.
			assertTrue((int) client.call(PUBLISHING, "DeleteUnusedIxvovexVersions", ticket) >= 1);
			// Of the three names, only RUNTIME, which apps are published on, is left.
			assertEquals(List.of(RUNTIME), runtimeNames(client, ticket).stream().filter(List.of(RUNTIME, "4.96.1", "4.96.2")::contains).toList());
		}
	}

	@Test
	void runtimeVersionRefusals() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket ticket = logOnAsAdmin(client);
			// Each of these refusals arrives only in the Progress error: a name that exists, a
			// name with a colon, and a zip file that is not there.
			assertRefusedTo(PROMSG_PROP_AIMEXISTS, publishRuntime(client, ticket, RUNTIME, "Client.zip"));
			assertRefusedTo(PROMSG_PROP_INVAIMNAME, publishRuntime(client, ticket, "4:96", "Client.zip"));
			assertRefusedTo(PROMSG_PROP_AIMFILEMIS, publishRuntime(client, ticket, "4.97.0", "Missing.zip"));
			// The refused publish left no 4.97.0 behind.
			assertNull(((PROIxvovexEntry) client.call(PUBLISHING, "GetIxvovexVersionInfo", ticket, runtime("4.97.0"))).ixvovex.name);
			// RUNTIME cannot be deleted while apps are published on it, and this refusal comes
			// back as an exception from the call.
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
			// The arguments after the app are the new description, the runtime name, two lists and
			// a category id; the second list holds access rights, as in the user-apps test below.
			entry = (PROProjectEntry) client.call(PUBLISHING, "UpdateProjectInfo", ticket, app, "Plans shifts", RUNTIME, List.of(), List.of(), "");
			assertEquals("Plans shifts", entry.description);
			assertTrue(((List<PROProjectEntry>) client.call(PUBLISHING, "RetrieveProjectList", ticket)).stream()
					.anyMatch(e -> e.project.name.equals("Scheduler") && e.description.equals("Plans shifts")));

			assertEquals(0, client.call(PUBLISHING, "DeleteProject", ticket, app));
			// Once the app is deleted, GetProjectInfo throws for it rather than returning an empty
			// entry.
			assertRefused(PROMSG_PROP_INVMODREF, () -> client.call(PUBLISHING, "GetProjectInfo", ticket, app));
		}
	}

	@Test
	void publishingAnAppRunsItsVerifySession() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket ticket = logOnAsAdmin(client);
			PROProject app = project("Verified", "1.0");
			Progress progress = new Progress();
			// The package is a single byte; the test only expects the verify-session step to be
			// reported and no error to follow.
			client.call(PUBLISHING, "PublishProject", ticket, app, "", file("Verified.aimmspack", new byte[] {7}), RUNTIME, List.of(),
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
			// A colon in the name and a space in the version are both refused as invalid names.
			assertRefusedTo(PROMSG_PROP_INVMODNAME, publishApp(client, ticket, project("Plan:ner", "1.0"), RUNTIME, "webui"));
			assertRefusedTo(PROMSG_PROP_INVMODNAME, publishApp(client, ticket, project("Planner", "1 1"), RUNTIME, "webui"));
			// Planner 1.0 already exists from the one-time set-up.
			assertRefusedTo(PROMSG_PROP_MODEXISTS, publishApp(client, ticket, project("Planner", "1.0"), RUNTIME, "webui"));
			// Runtime 9.9.9 does not exist, which is refused with a data-access code;
			// assertRefusedTo also accepts the bare message that this case can produce.
			assertRefusedTo(PROMSG_DAO_OBJECTNEXIST, publishApp(client, ticket, project("Planner", "3.0"), "9.9.9", "webui"));
			Progress notAnArchive = new Progress();
			// The V2 service takes an extra type argument before the callback, and a one-byte zip
			// must be refused as an invalid package.
			client.call("PROPublishingServiceV2", "PublishProject", ticket, project("Planner", "3.0"), "", file("Planner.zip", new byte[] {7}),
					RUNTIME, List.of(), new PublishAction(), "", "webui", notAnArchive);
			assertRefusedTo(PROMSG_PROP_INVPACK, notAnArchive);
			// No Planner 3.0 is left by any of the refused attempts.
			assertRefused(PROMSG_PROP_INVMODREF, () -> client.call(PUBLISHING, "GetProjectInfo", ticket, project("Planner", "3.0")));
		}
	}

	@Test
	void runDetailsLimitsAndServerVersion() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket ticket = logOnAsAdmin(client);
			PROProject app = project("Planner", "1.0");
			// An empty profile name gives the Default licence profile, and the returned path must
			// hold the session binary.
			PROWorkerSetup worker = (PROWorkerSetup) client.call(PUBLISHING, "GetRunDetails", ticket, app, "");
			assertEquals("Default", worker.ixvovexLicenseProfile.name);
			assertTrue(Files.isRegularFile(Path.of(worker.ixvovexServiceDllPath, "IxvovexPROSession")), worker.ixvovexServiceDllPath);
			assertEquals("REST", ((PROWorkerSetup) client.call(PUBLISHING, "GetRunDetails", ticket, app, "REST")).ixvovexLicenseProfile.name);
			// An unknown profile name is refused as a session manager error.
			assertRefused(PROMSG_PROT_SESSMANERR, () -> client.call(PUBLISHING, "GetRunDetails", ticket, app, "Nope"));
			assertRefused(PROMSG_PROP_INVMODREF, () -> client.call(PUBLISHING, "GetRunDetails", ticket, project("Planner", "9.0"), "Default"));

			PROClientSetup desktop = (PROClientSetup) client.call(PUBLISHING, "GetClientRunDetails", ticket, app);
			assertEquals(RUNTIME, desktop.ixvovexVersion);
			// The desktop set-up names the local licence server together with the Client profile.
			assertEquals("127.0.0.1:5053,Client", desktop.licenseProfile);

			// The account's maximum applies where the app sets none; CPU units round to whole cores.
			sql("UPDATE co_tool.account SET solver_session_cpu_max = 1536, task_session_cpu_units = 3072");
			try {
				// With the account maximum at 1536 units, a request of 0 gives 2 cores and a
				// request of 3 gives 3, both read from the cpu field.
				assertEquals(2, ((PROSessionLimits) client.call(PUBLISHING, "GetLimits", ticket, app, 0)).cpu);
				assertEquals(3, ((PROSessionLimits) client.call(PUBLISHING, "GetLimits", ticket, app, 3)).cpu);
			} finally {
				// Reset in finally so a failed assertion does not leave the limits on the account
				// that the other tests also use.
				sql("UPDATE co_tool.account SET solver_session_cpu_max = NULL, task_session_cpu_units = NULL");
			}
			// After the reset, a request for 7 is refused as a session manager error.
			assertRefused(PROMSG_PROT_SESSMANERR, () -> client.call(PUBLISHING, "GetLimits", ticket, app, 7));

			// The server's version (dist/install/componentVersions.txt) and its client library, stored on first request.
			PROVersion version = (PROVersion) client.call(PUBLISHING, "GetProVersion", DNS);
			// GetProVersion takes the DNS name instead of a ticket, and the version must read
			// 1.0.0.
			assertEquals(List.of(1, 0, 0), List.of(version.majorVersion, version.minorVersion, version.patch));
			assertNotNull(version.clientLibraryVersion);
			// A second request must return the same client library version, since it is stored on
			// the first.
			assertEquals(version.clientLibraryVersion, ((PROVersion) client.call(PUBLISHING, "GetProVersion", DNS)).clientLibraryVersion);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void aTagMovesToTheVersionItIsSetOn() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket ticket = logOnAsAdmin(client);
			// The array is cast to Object so it is passed as one argument rather than spread into
			// the varargs of call.
			client.call("ProjectTagService", "setTags", ticket, project("Planner", "1.0"), (Object) new String[] {"live"});
			client.call("ProjectTagService", "setTags", ticket, project("Planner", "2.0"), (Object) new String[] {"live", "new"});
			List<PROProject> live = (List<PROProject>) client.call("ProjectTagService", "findByNameAndTag", ticket, "Planner", "live");
			// Setting live on 2.0 takes it off 1.0, so only 2.0 is found.
			assertEquals(List.of("2.0"), live.stream().map(p -> p.version).toList());
			// A name with no tagged version yields an empty list, not an error.
			assertEquals(List.of(), client.call("ProjectTagService", "findByNameAndTag", ticket, "Scheduler", "live"));
		}
	}

	@Test
	void categoriesAreKeptByTheRootAdministrator() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket ticket = logOnAsAdmin(client);
			// Create returns the new Category with its id, which the update and deletes below use.
			Category finance = (Category) client.call(CATEGORIES, "Create", ticket, "Finance");
			Category sales = (Category) client.call(CATEGORIES, "Create", ticket, "Sales");
			finance.value = "Accounting";
			assertEquals("Accounting", ((Category) client.call(CATEGORIES, "Update", ticket, finance)).value);
			List<String> values = categories(client, ticket);
			// The list is ordered by value, so Accounting must come before Sales, and the old
			// value Finance must be gone.
			assertTrue(values.indexOf("Accounting") >= 0 && values.indexOf("Accounting") < values.indexOf("Sales") && !values.contains("Finance"), values.toString());
			client.call(CATEGORIES, "Delete", ticket, sales.id);
			assertFalse(categories(client, ticket).contains("Sales"));

			// OTHER is a reserved value and values must be unique, so both are refused.
			assertRefused(PROMSG_PROJECT_CATEGORY_RESERVED, () -> client.call(CATEGORIES, "Create", ticket, "OTHER"));
			assertRefused(PROMSG_PROJECT_CATEGORY_DUPLICATE, () -> client.call(CATEGORIES, "Create", ticket, "Accounting"));
			PROTicket user = logOnAsNewUser(client, "carol");
			// An ordinary user may read the categories but may not create one.
			assertRefused(PROMSG_ACTION_NO_ACCESS, () -> client.call(CATEGORIES, "Create", user, "Logistics"));
			assertTrue(categories(client, user).contains("Accounting"));
			// Finance is deleted at the end so the shared database does not keep it.
			client.call(CATEGORIES, "Delete", ticket, finance.id);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void theUsersAppsAreThoseTheyMayReadWithCategorisedOnesFirst() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			PROTicket user = logOnAsNewUser(client, "dave");
			Category plans = (Category) client.call(CATEGORIES, "Create", admin, "Plans");
			PROEntityAuthorization read = new PROEntityAuthorization();
			read.entity = user.user.entity;
			// Authorization 4 gives dave read access only, as the permissions checked below show.
			read.authorization = 4;
			client.call(PUBLISHING, "UpdateProjectInfo", admin, project("Planner", "1.0"), "Planner", RUNTIME, List.of(), List.of(read), "");
			// Version 2.0 gets the Plans category and no rights for dave.
			client.call(PUBLISHING, "UpdateProjectInfo", admin, project("Planner", "2.0"), "Planner", RUNTIME, List.of(), List.of(), plans.id);

			List<FullProjectInfo> apps = (List<FullProjectInfo>) client.call(USER_APPS, "GetAvailableProjects", admin);
			// For the admin, the categorised 2.0 comes before 1.0.
			assertEquals(List.of("2.0", "1.0"), apps.stream().filter(a -> a.project.project.name.equals("Planner")).map(a -> a.project.project.version).toList());
			// Other tests' apps that everyone may read are listed too.
			apps = ((List<FullProjectInfo>) client.call(USER_APPS, "GetAvailableProjects", user)).stream().filter(a -> a.project.project.name.equals("Planner")).toList();
			assertEquals(List.of("1.0"), apps.stream().map(a -> a.project.project.version).toList());
			// dave may read 1.0 but not write or run it.
			assertEquals(List.of(true, false, false), List.of(apps.get(0).permissions.canRead, apps.get(0).permissions.canWrite, apps.get(0).permissions.canExecute));

			assertEquals("Plans", ((FullProjectInfo) client.call(USER_APPS, "GetFullProjectInfo", admin, "Planner", "2.0")).project.category.value);
			// An app the user may not read comes back as an info with a null name rather than as
			// an error.
			assertNull(((FullProjectInfo) client.call(USER_APPS, "GetFullProjectInfo", user, "Planner", "2.0")).project.project.name);
			assertTrue(((List<PROEnvInfo>) client.call(USER_APPS, "GetEnvironmentListReadableByUser", admin)).stream().anyMatch(e -> e.name.equals("ROOT")));
			// dave reads no environment, and only the admin administers one.
			assertEquals(List.of(), client.call(USER_APPS, "GetEnvironmentListReadableByUser", user));
			assertEquals(List.of(true, false), List.of(client.call(USER_APPS, "IsAdminInSomeEnvironment", admin), client.call(USER_APPS, "IsAdminInSomeEnvironment", user)));

			// The old rights still name the user after the user is removed
			client.call("PROAuthenticationService", "RemoveUser", admin, user.user);
			// Updating must still succeed on the app whose rights named the removed user, here
			// replacing them with none.
			client.call(PUBLISHING, "UpdateProjectInfo", admin, project("Planner", "1.0"), "Planner", RUNTIME, List.of(), List.of(), "");
		}
	}

	// ---------------------------------------------------------------------------------------------

	static void sql(String update) throws SQLException {
		// Connects straight to the local PostgreSQL test database, named by the test.db system
		// property or by default ixvovex_test.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + System.getProperty("test.db", "ixvovex_test"), "postgres", "");
				Statement s = c.createStatement()) {
			s.executeUpdate(update);
		}
	}

	@SuppressWarnings("unchecked")
	static List<String> categories(ArmiClient client, PROTicket ticket) throws Exception {
		// Keeps only the values, in the order the server returns them.
		return ((List<Category>) client.call(CATEGORIES, "ListAllOrderedByValue", ticket)).stream().map(c -> c.value).toList();
	}

	@SuppressWarnings("unchecked")
	static List<String> runtimeNames(ArmiClient client, PROTicket ticket) throws Exception {
		// Names are sorted so the result does not depend on the server's order.
		return ((List<PROIxvovexEntry>) client.call(PUBLISHING, "RetrieveIxvovexList", ticket)).stream().map(e -> e.ixvovex.name).sorted().toList();
	}

	/**
	 * Publishing reports a refusal only to the callback: "... [error code]", or the bare message
	 * where it rewraps a DaoException.
	 */
	static void assertRefusedTo(Message expected, Progress progress) {
		// A refused publish leaves the info empty and sets the error.
		assertNull(progress.info);
		assertNotNull(progress.error);
		// Either the error ends with the code of the expected message, or it equals that message's
		// whole text from the server's message support.
		assertTrue(progress.error.endsWith("[error " + expected.getCode() + "]")
				|| progress.error.equals(bean(IMessageSupport.class).getMessage(expected)), progress.error);
	}
}
