/*
 * Exercises the configuration service through a client: server settings, login page customisation,
 * tunnels and queue priorities. Each test saves with an administrator ticket, reads back (some
 * reads pass DNS instead of a ticket), then checks the refusal code for each invalid input. The
 * tunnel and queue priority tests rely on their list being empty at the start, since they take its
 * first entry as the one just saved.
 */
package com.ixvovex.pro.configuration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.AppTestBase;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.configuration.AdSettings;
import com.ixvovex.pro.armi.configuration.CustomizationConfig;
import com.ixvovex.pro.armi.configuration.QueuePriority;
import com.ixvovex.pro.armi.configuration.TunnelConfig;
import com.ixvovex.pro.armi.configuration.UpdatedCustomizationConfig;
import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Each save refreshes the configuration caches; the reads after it show whether it did. */
class ConfigurationServiceTest extends AppTestBase {

	private static final String SERVICE = "PROConfigurationService";

	@Test
	void savesAndReadsTheServerSettings() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			AdSettings ad = new AdSettings();
			ad.domain = "CORP";
			ad.username = "svc";
			ad.password = "pw";
			client.call(SERVICE, "SaveAdSettings", admin, ad);
			AdSettings read = (AdSettings) client.call(SERVICE, "GetAdSettings", admin);
			// The password reads back exactly as it was saved.
			assertEquals(List.of("CORP", "svc", "pw"), List.of(read.domain, read.username, read.password));
			client.call(SERVICE, "SaveJobRetentionTime", admin, "45");
			// Retention time goes in and comes out as a string, while the default queue priority
			// is sent as a string but read back as an integer.
			assertEquals("45", client.call(SERVICE, "GetJobRetentionTime", admin));
			client.call(SERVICE, "SetDefaultQueuePriority", admin, "7");
			assertEquals(7, client.call(SERVICE, "GetDefaultQueuePriority", admin));
			client.call(SERVICE, "SetDefaultQueuePriority", admin, "5");
			assertArrayEquals(new String[] {"Default"}, (String[]) client.call(SERVICE, "GetWorkerProfiles", admin));
			// Fixed values of this setup: one Default worker profile, the client profile address
			// and an empty instance name.
			assertEquals("127.0.0.1:5053,Client", client.call(SERVICE, "GetClientProfile", admin));
			assertEquals("", client.call(SERVICE, "GetInstance", admin));
			// IP ranges are not implemented on premises.
			assertRefused(Message.PROMSG_UNEXPECTEDNERROR, () -> client.call(SERVICE, "GetAllIPRangeConfigs", DNS));
			// An ordinary user is refused the save that the administrator was allowed.
			assertRefused(Message.PROMSG_ACTION_NO_ACCESS, () -> client.call(SERVICE, "SaveJobRetentionTime", logOnAsNewUser(client, "confuser"), "1"));
		}
	}

	@Test
	void customizationStoresTheImagesAndCleansTheContactText() throws Exception {
		byte[] loginImage = png(640, 800);
		try (ArmiClient client = connect()) {
			UpdatedCustomizationConfig update = new UpdatedCustomizationConfig();
			update.contactTitle = "Help";
			update.contactDetails = "<a href=\"http://help\" target=\"_blank\">desk</a><script>x()</script>";
			// The login image is later compared byte for byte with what the server streams back.
			update.loginImage = file("login.png", loginImage);
			update.rightLogo = file("logo.png", png(120, 80));
			client.call(SERVICE, "SaveCustomizationConfig", logOnAsAdmin(client), update);
			// Read with DNS instead of a ticket.
			CustomizationConfig config = (CustomizationConfig) client.call(SERVICE, "GetCustomizationConfig", DNS);
			// The script element is dropped while the link keeps its href and target, and the
			// profile name reads as default.
			assertEquals(List.of("Help", "<a href=\"http://help\" target=\"_blank\">desk</a>", "default"),
					List.of(config.contactTitle, config.contactDetails, config.profile.profileName));
			assertFalse(config.rightLogo.isEmpty());
			assertArrayEquals(loginImage, ((IFileRetriever) client.call(SERVICE, "RetrieveLoginPageBackground", DNS)).NextBytes());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void tunnelsAreValidatedBeforeTheyAreStored() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			client.call(SERVICE, "SaveTunnelConfig", admin, tunnel("App-1", "db.local:5432", "admin@ROOT;.*@.*"));
			// The first entry is the one just saved, which holds only while no other tunnel
			// exists.
			long id = ((List<TunnelConfig>) client.call(SERVICE, "GetAllTunnelConfigs", DNS)).get(0).id;
			assertEquals("db.local:5432", ((TunnelConfig) client.call(SERVICE, "GetTunnelConfig", admin, id)).socketAddress);

			// Contexts are compared without regard to case, so app-1 clashes with App-1.
			assertRefused(Message.PROMSG_TUNNEL_CONTEXT_ALREADY_USED, () -> client.call(SERVICE, "SaveTunnelConfig", admin, tunnel("app-1", "h:1", ".*@.*")));
			assertRefused(Message.PROMSG_TUNNEL_CONTEXT_RESERVED, () -> client.call(SERVICE, "SaveTunnelConfig", admin, tunnel("Backend", "h:1", ".*@.*")));
			assertRefused(Message.PROMSG_TUNNEL_CONTEXT_WRONG_FORMAT, () -> client.call(SERVICE, "SaveTunnelConfig", admin, tunnel("app--1", "h:1", ".*@.*")));
			// 70000 is above the highest port number, 65535.
			assertRefused(Message.PROMSG_TUNNEL_SOCKET_ADDRESS_MAILFORMED, () -> client.call(SERVICE, "SaveTunnelConfig", admin, tunnel("b", "h:70000", ".*@.*")));
			// User groups need the group@environment form. The environment must exist and the
			// group must exist in it; with .* as the environment, the group must exist in at least
			// one environment.
			assertRefused(Message.PROMSG_TUNNEL_USERGROUP_WRONG_FORMAT, () -> client.call(SERVICE, "SaveTunnelConfig", admin, tunnel("b", "h:1", "admin")));
			assertRefused(Message.PROMSG_TUNNEL_USERGROUP_ENVIRONMENT_NOT_EXISTS, () -> client.call(SERVICE, "SaveTunnelConfig", admin, tunnel("b", "h:1", "admin@Nowhere")));
			assertRefused(Message.PROMSG_TUNNEL_USERGROUP_GROUP_NOT_EXISTS_IN_ENV, () -> client.call(SERVICE, "SaveTunnelConfig", admin, tunnel("b", "h:1", "staff@ROOT")));
			assertRefused(Message.PROMSG_TUNNEL_USERGROUP_GROUP_NOT_EXISTS, () -> client.call(SERVICE, "SaveTunnelConfig", admin, tunnel("b", "h:1", "staff@.*")));

			client.call(SERVICE, "DeleteTunnelConfig", admin, id);
			assertEquals(List.of(), client.call(SERVICE, "GetAllTunnelConfigs", DNS));
			// After deletion, fetching the old id fails as a missing object.
			assertRefused(Message.PROMSG_DAO_OBJECTNEXIST, () -> client.call(SERVICE, "GetTunnelConfig", admin, id));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void queuePrioritiesAndNumbersAreValidated() throws Exception {
		try (ArmiClient client = connect()) {
			PROTicket admin = logOnAsAdmin(client);
			client.call(SERVICE, "SaveQueuePriority", admin, priority("admin@ROOT", "App.*"));
			long id = ((List<QueuePriority>) client.call(SERVICE, "GetAllQueuePriorities", admin)).get(0).id;
			assertEquals("App.*", ((QueuePriority) client.call(SERVICE, "GetQueuePriority", admin, id)).appName);
			client.call(SERVICE, "DeleteQueuePriority", admin, id);
			assertEquals(List.of(), client.call(SERVICE, "GetAllQueuePriorities", admin));

			// The user field is checked as a regular expression before its form, so an unbalanced
			// parenthesis gives the expression error rather than the format error.
			assertRefused(Message.PROMSG_WRONG_REGULAR_EXPRESSION, () -> client.call(SERVICE, "SaveQueuePriority", admin, priority("(", "App")));
			assertRefused(Message.PROMSG_QUEUE_PRIORITY_USER_FORMAT, () -> client.call(SERVICE, "SaveQueuePriority", admin, priority("admin", "App")));
			// The default priority must be a whole number above zero, and retention time a whole
			// number of zero or more; 0 is accepted for retention.
			assertRefused(Message.PROMSG_DEFAULT_QUEUE_PRIORITY_MUST_BE_POSITIVE, () -> client.call(SERVICE, "SetDefaultQueuePriority", admin, "0"));
			assertRefused(Message.PROMSG_QUEUE_PRIORITY_FORMAT, () -> client.call(SERVICE, "SetDefaultQueuePriority", admin, "high"));
			assertRefused(Message.PROMSG_RETENTION_TIME_MUST_BE_NON_NEGATIVE, () -> client.call(SERVICE, "SaveJobRetentionTime", admin, "-1"));
			assertRefused(Message.PROMSG_RETENTION_TIME_FORMAT, () -> client.call(SERVICE, "SaveJobRetentionTime", admin, "1.5"));
			client.call(SERVICE, "SaveJobRetentionTime", admin, "0");
			assertEquals("0", client.call(SERVICE, "GetJobRetentionTime", admin));
		}
	}

	/**
	 * Builds a tunnel with the context, the host:port address and the semicolon-separated user
	 * groups exactly as given.
	 */
	private static TunnelConfig tunnel(String context, String socketAddress, String userGroups) {
		TunnelConfig tunnel = new TunnelConfig();
		tunnel.context = context;
		tunnel.socketAddress = socketAddress;
		tunnel.userGroups = userGroups;
		return tunnel;
	}

	/**
	 * App version matches anything and priority is 3, so only the user and app name vary between
	 * calls.
	 */
	private static QueuePriority priority(String user, String appName) {
		QueuePriority priority = new QueuePriority();
		priority.user = user;
		priority.appName = appName;
		priority.appVersion = ".*";
		priority.priority = 3;
		return priority;
	}

	/**
	 * Encodes a blank RGB image of the given size as PNG bytes.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
