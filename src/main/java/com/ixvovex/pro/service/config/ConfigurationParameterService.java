package com.ixvovex.pro.service.config;

import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterNames;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterObject;
import com.ixvovex.pro.exceptions.DaoException;

/**
 * Looks up configuration parameters by a path of names, where the first name selects a top-level
 * parameter and each further name selects a child of the previous one.
 */
public interface ConfigurationParameterService {
  /**
   * Returns the value of the {@link ConfigurationParameter} specified by the path given.
   * @param configParameter
   * @return the value of the {@link ConfigurationParameter}.
   * @throws DaoException if a parameter on the path does not exist
   */
  String getConfigStringValue(String... configParameter) throws DaoException;

  /**
   * Returns the value of the {@link ConfigurationParameter} specified by the path given, parsed as an int.
   * @param configParameter
   * @return the int value of the {@link ConfigurationParameter}.
   * @throws DaoException if a parameter on the path does not exist
   */
  int getConfigIntValue(ConfigurationParameterNames... configParameter) throws DaoException;


  /**
   * Returns the value of the {@link ConfigurationParameter} specified by the path given.
   * @param configParameter
   * @return the value of the {@link ConfigurationParameter}.
   * @throws DaoException if a parameter on the path does not exist
   */
  String getConfigStringValue(ConfigurationParameterNames... configParameter) throws DaoException;

  /**
   * Returns the {@link ConfigurationParameter} specified by the path given
   * @param configParameter
   * @return {@link ConfigurationParameter} if found, null if the path is null or empty.
   * @throws DaoException if a parameter on the path does not exist
   */
  ConfigurationParameterObject getConfigurationParameter(ConfigurationParameterNames... configParameter) throws DaoException;

  /**
   * Returns the {@link ConfigurationParameter} specified by the path given
   * @param configParameter
   * @return {@link ConfigurationParameter} if found, null if the path is null or empty.
   * @throws DaoException if a parameter on the path does not exist
   */
  ConfigurationParameterObject getConfigurationParameter(String... configParameter) throws DaoException;
}
