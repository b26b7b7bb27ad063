/*
 * Resolves configuration parameters by walking a name path: the first name is looked up through
 * the DAO, and each later name is taken as a child of the previous node. The name-enum overloads
 * convert to strings and share this walk. The value getters cast the found node to
 * ConfigurationParameter to read its value.
 */
package com.ixvovex.pro.service.config;

import com.ixvovex.pro.data.dao.IConfigurationParameterObjectDao;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameter;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterNames;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterObject;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationParameterServiceImpl implements ConfigurationParameterService {
  @Inject
  private IConfigurationParameterObjectDao configObjectDao;

  @Override
  public String getConfigStringValue(String... configParameter) throws DaoException {
    return ((ConfigurationParameter) getConfigurationParameter(configParameter)).getValue();
  }

  @Override
  public int getConfigIntValue(ConfigurationParameterNames... configParameter) throws DaoException {
    // Integer.parseInt throws NumberFormatException for non-numeric values, unlike the zero
    // fallback used in ConfigurationParameterHelper.
    return Integer.parseInt(getConfigStringValue(configParameter));
  }

  @Override
  public String getConfigStringValue(ConfigurationParameterNames... configParameter) throws DaoException {
    return ((ConfigurationParameter) getConfigurationParameter(configParameter)).getValue();
  }

  @Override
  public ConfigurationParameterObject getConfigurationParameter(ConfigurationParameterNames... configParameter) throws DaoException {
    String[] stringPath = new String[configParameter.length];
    for (int i = 0; i < configParameter.length; i++) {
      stringPath[i] = configParameter[i].getName();
    }
    return getConfigurationParameter(stringPath);
  }

  @Override
  public ConfigurationParameterObject getConfigurationParameter(String... configParameter) throws DaoException {
    // A null or empty path yields null rather than an exception.
    if (configParameter == null || configParameter.length == 0) {
      return null;
    }
    // Only the first segment goes to the DAO. For example, path {"root", "leaf"} calls
    // getByName("root") then getChild("leaf"), and a missing child raises DaoException naming that
    // segment.
    ConfigurationParameterObject parent = configObjectDao.getByName(configParameter[0]);
    for(int i = 1; i < configParameter.length; i++) {
      parent = parent.getChild(configParameter[i]);
      if (parent == null) {
        throw new DaoException(MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode(),
                MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST, "ConfigurationParameter", configParameter[i]);
      }
    }
    return parent;
  }
}
