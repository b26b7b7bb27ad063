/*
 * Tests the configuration parameter tree: ConfigurationParameterService reads values by a path of
 * names from the root, and IConfigurationParameterObjectDao saves and deletes nodes. Writes run in
 * committed transactions, and each one is followed by refreshCache before any value is read back.
 * Nothing is rolled back, so the second test removes its daoTest node in a finally block.
 */
package com.ixvovex.pro.data;

import static com.ixvovex.pro.data.entities.configuration.ConfigurationParameterNames.*;
import static com.ixvovex.pro.data.i18n.MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixvovex.pro.data.dao.IConfigurationParameterObjectDao;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterObject;
import com.ixvovex.pro.service.config.ConfigurationParameterService;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Reading the configuration tree by path, and saving changes to it.
 */
class ConfigurationTreeTest extends DataTestBase {

	@Test
	void pathsResolveFromTheRootAndMissingNamesAreRefused() throws Exception {
		ConfigurationParameterService service = bean(ConfigurationParameterService.class);
		// These values come from the configuration already in the database, not from anything this
		// test saves.
		assertEquals("127.0.0.1:5053,Client", service.getConfigStringValue(BASE, PUBLISHING, LICENSE_PROFILES, CLIENT_PROFILE));
		assertEquals(300, service.getConfigIntValue(BASE, PUBLISHING, LICENSE_PROFILES, SEAT_RESERVATION_TIMEOUT));
		// getByName finds the node even when it is given the upper-cased name.
		assertEquals(BASE.getName(), bean(IConfigurationParameterObjectDao.class).getByName(BASE.getName().toUpperCase()).getName());
		// An empty path gives null rather than an exception.
		assertNull(service.getConfigurationParameter(new String[0]));
		assertRefused(PROMSG_DAO_OBJECTNEXIST, () -> service.getConfigurationParameter("nothing"));
		// A missing name in the middle fails the whole path, even though SESSION does exist under
		// BASE.
		assertRefused(PROMSG_DAO_OBJECTNEXIST, () -> service.getConfigurationParameter(BASE.getName(), "nothing", SESSION.getName()));
	}

	/** Saves the value of the child "daoTest" of BASE/SESSION, as the configuration services do. */
	private static void save(String value) {
		IConfigurationParameterObjectDao dao = bean(IConfigurationParameterObjectDao.class);
		// The change is committed so that reads made outside this transaction can see it.
		committed(() -> {
			ConfigurationParameterObject base = dao.getByName(BASE.getName());
			base.getChild(SESSION).setParameterValue("daoTest", value);
			dao.update(base);
		});
		dao.refreshCache("");
	}

	@Test
	void changesToTheTreeAreSavedAndSubtreesDeleted() throws Exception {
		IConfigurationParameterObjectDao dao = bean(IConfigurationParameterObjectDao.class);
		ConfigurationParameterService service = bean(ConfigurationParameterService.class);
		save("added");
		try {
			assertEquals("added", service.getConfigStringValue(BASE.getName(), SESSION.getName(), "daoTest"));
			save("changed");
			assertEquals("changed", service.getConfigStringValue(BASE.getName(), SESSION.getName(), "daoTest"));
		} finally {
			// The id is looked up inside finally so the node is deleted even if an assertion above
			// fails.
			Long id = service.getConfigurationParameter(BASE.getName(), SESSION.getName(), "daoTest").getId();
			committed(() -> dao.deleteAll(List.of(id)));
			dao.refreshCache("");
		}
		// After the committed delete and the cache refresh, the path no longer resolves.
		assertRefused(PROMSG_DAO_OBJECTNEXIST, () -> service.getConfigurationParameter(BASE.getName(), SESSION.getName(), "daoTest"));
	}
}
