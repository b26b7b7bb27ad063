/*
 * Tests IxvovexVersionHelper against a fixed list of cloud runtime versions, with the helper wired
 * by hand to a message source and to a cloud publishing service. That service's registry stub
 * returns no images and seven version names. isVersionAfter is checked on the major and minor
 * parts of a name. getIxvovexVersion picks a newer hotfix only once the execution context carries
 * the upgrade capability, so the test starts a context and endContext clears it after each test.
 */
package com.ixvovex.pro.service.publishing;

import static com.ixvovex.pro.Wiring.wire;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.pro.common.context.ExecutionContext;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.entities.AccountCapabilities;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.publishing.CloudContainerRegistryService;
import com.ixvovex.pro.publishing.CloudImage;
import com.ixvovex.pro.publishing.CloudPublishingService;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;

/**
 * The cloud's reading of runtime version names, and its choice of the newest hotfix that a session
 * runs on.
 */
class IxvovexVersionHelperTest {

	/**
	 * An empty StaticMessageSource is enough here, since only the error code of a refusal is
	 * checked.
	 */
	private final IxvovexVersionHelper helper = wire(new IxvovexVersionHelper(),
			"messageSource", wire(new MessageSupport(), "messageSource", new StaticMessageSource()),
			"service", wire(new CloudPublishingService(), "cloudContainerRegistryService", new CloudContainerRegistryService() {
				public Set<CloudImage> getCloudImages() {
					return Set.of();
				}

				public Set<String> getCloudIxvovexVersions() {
					// The mix holds a double-digit patch (10 above 9), text after a space, a
					// four-part build, other minors (25.20 and 25.3) and another major (24).
					return Set.of("25.2.1", "25.2.9 VS2017", "25.2.10", "25.2.39738.117", "25.20.3", "25.3.0", "24.2.11");
				}
			}));

	@AfterEach
	void endContext() {
		ExecutionContextManager.endContext();
	}

	@Test
	void aVersionIsAfterAnotherOnlyWhenItsMajorOrMinorIsHigher() throws Exception {
		// Only major and minor count, so 4.53.0 is after 4.52 but 4.52.9 is not; a platform suffix
		// or an internal_ prefix does not stop the parse.
		assertTrue(helper.isVersionAfter(version("4.53.0-linux64-x64"), 4, 52));
		assertTrue(helper.isVersionAfter(version("5.0"), 4, 52));
		assertFalse(helper.isVersionAfter(version("4.52.9"), 4, 52));
		assertFalse(helper.isVersionAfter(version("3.99"), 4, 52));
		assertTrue(helper.isVersionAfter(version("internal_4.53"), 4, 52));
		// A name with no number fails with the PROMSG_CLI_PROPGETAIM code.
		ServiceException e = assertThrows(ServiceException.class, () -> helper.isVersionAfter(version("next"), 4, 52));
		assertEquals(MessageSupport.Message.PROMSG_CLI_PROPGETAIM.getCode(), e.getErrorCode());
	}

	@Test
	void sessionsRunOnTheNewestReleasedHotfixOfTheSameMinorVersionWhenTheAccountAllowsIt() {
		ExecutionContextManager.startContext(ExecutionContext.forDnsName("acme.example", "ixvovex", 1L));
		// Without the capability, the name is cut to its version part, 25.2.1, and no newer hotfix
		// is chosen.
		assertEquals("25.2.1", helper.getIxvovexVersion(version("25.2.1-linux64-x64")));

		ExecutionContextManager.getContext().setCapabilities(AccountCapabilities.UPGRADE_TO_LATEST_IXVOVEX_HOTFIX);
		// numeric order, without the runtime, never a development build nor another minor version
		assertEquals("25.2.10", helper.getIxvovexVersion(version("25.2.1-linux64-x64-vc141")));
		assertEquals("24.2.11", helper.getIxvovexVersion(version("24.2.3-linux64-x86")));
		// These names must come back unchanged: the four-part build, an internal_ version and one
		// with text after the patch.
		for (String kept : new String[] {"25.2.39738.117", "internal_25.2.1", "25.2.1integration_test"}) {
			assertEquals(kept, helper.getIxvovexVersion(version(kept)));
		}
	}

	private static PROPublishingIxvovex version(String name) {
		PROPublishingIxvovex ixvovex = new PROPublishingIxvovex();
		ixvovex.setName(name);
		return ixvovex;
	}
}
