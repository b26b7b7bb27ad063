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
		assertEquals("30", service.getConfigStringValue(BASE, SESSION, JOB_RETENTION_IN_DAYS));
		assertEquals(5000, service.getConfigIntValue(BASE, SERVER, ARMI, CONNECT_TIMEOUT));
		assertEquals(BASE.getName(), bean(IConfigurationParameterObjectDao.class).getByName(BASE.getName().toUpperCase()).getName());
		assertNull(service.getConfigurationParameter(new String[0]));
		assertRefused(PROMSG_DAO_OBJECTNEXIST, () -> service.getConfigurationParameter("nothing"));
		assertRefused(PROMSG_DAO_OBJECTNEXIST, () -> service.getConfigurationParameter(BASE.getName(), "nothing", SESSION.getName()));
	}

	@Test
	void changesToTheTreeAreSavedAndSubtreesDeleted() throws Exception {
		IConfigurationParameterObjectDao dao = bean(IConfigurationParameterObjectDao.class);
		ConfigurationParameterService service = bean(ConfigurationParameterService.class);
		committed(() -> {
			ConfigurationParameterObject base = dao.getByName(BASE.getName());
			base.getChild(SESSION).setParameterValue(JOB_RETENTION_IN_DAYS, "12");
			base.getChild(SESSION).setParameterValue("added", "yes");
			dao.update(base);
		});
		dao.refreshCache("");
		Long added = null;
		try {
			assertEquals("12", service.getConfigStringValue(BASE, SESSION, JOB_RETENTION_IN_DAYS));
			assertEquals("yes", service.getConfigStringValue(BASE.getName(), SESSION.getName(), "added"));
			added = service.getConfigurationParameter(BASE.getName(), SESSION.getName(), "added").getId();
		} finally {
			List<Long> ids = added == null ? List.of() : List.of(added);
			committed(() -> {
				dao.deleteAll(ids);
				ConfigurationParameterObject session = dao.find(90L);
				session.setParameterValue(JOB_RETENTION_IN_DAYS, "30");
				dao.update(session);
			});
			dao.refreshCache("");
		}
		assertRefused(PROMSG_DAO_OBJECTNEXIST, () -> service.getConfigurationParameter(BASE.getName(), SESSION.getName(), "added"));
		assertEquals("30", service.getConfigStringValue(BASE, SESSION, JOB_RETENTION_IN_DAYS));
	}
}
