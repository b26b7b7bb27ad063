/*
 * Turns a stored configuration parameter node into an ARMI IConfig. Eleven child values are read
 * as strings, parsed to ints, then applied over ARMI's standard config. A zero, which is also what
 * an absent or unparsable value yields, leaves the standard setting in place.
 */
package com.ixvovex.pro.service.config;

import com.ixvovex.armi.ARMI;
import com.ixvovex.armi.IConfig;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterObject;

import org.apache.commons.lang3.math.NumberUtils;

public final class ConfigurationParameterHelper {
  /**
   * Throws so that the class, which only holds a static method, cannot be instantiated even by
   * reflection.
   */
  private ConfigurationParameterHelper() {
    throw new IllegalArgumentException("Cannot initialize a util class");
  }

  public static IConfig geArmiConfig(ConfigurationParameterObject armiConfig) {
    // NumberUtils.toInt returns 0 for null or non-numeric text. For example, "abc" gives 0 and the
    // matching setter below is skipped, while "30000" gives 30000 and is applied.
    final int invocationTimeout = NumberUtils.toInt(armiConfig.getStringValue("invocationTimeout"));
    final int connectTimeout = NumberUtils.toInt(armiConfig.getStringValue("connectTimeout"));
    final int dispatcherThreads = NumberUtils.toInt(armiConfig.getStringValue("dispatcherThreads"));
    final int forwardBufferSize = NumberUtils.toInt(armiConfig.getStringValue("forwardBufferSize"));
    final int socketBufferSize = NumberUtils.toInt(armiConfig.getStringValue("socketBufferSize"));
    final int slaveRegisterTimeout = NumberUtils.toInt(armiConfig.getStringValue("slaveRegisterTimeout"));
    final int slaveUnregisterTimeout = NumberUtils.toInt(armiConfig.getStringValue("slaveUnregisterTimeout"));
    final int heartbeatPollDelay = NumberUtils.toInt(armiConfig.getStringValue("heartbeatPollDelay"));
    final int heartbeatInvokeTimeout = NumberUtils.toInt(armiConfig.getStringValue("heartbeatInvokeTimeout"));
    final int sslHandshakeTimeoutMs = NumberUtils.toInt(armiConfig.getStringValue("sslHandshakeTimeoutMs"));
    final int jsonEncodingEnabled = NumberUtils.toInt(armiConfig.getStringValue("jsonEncodingEnabled"));

    IConfig config = ARMI.createStandardConfig();
    // Negative values pass this check and are applied as given.
    if (invocationTimeout != 0) {config.setInvocationTimeout(invocationTimeout);}
    if (connectTimeout != 0) {config.setConnectTimeout(connectTimeout);}
    if (dispatcherThreads != 0) {config.setDispatcherThreads(dispatcherThreads);}
    if (forwardBufferSize != 0) {config.setForwardBufferSize(forwardBufferSize);}
    if (socketBufferSize != 0) {config.setSocketBufferSize(socketBufferSize);}
    if (slaveRegisterTimeout != 0) {config.setSlaveRegisterTimeout(slaveRegisterTimeout);}
    if (slaveUnregisterTimeout != 0) {config.setSlaveUnregisterTimeout(slaveUnregisterTimeout);}
    if (heartbeatPollDelay != 0) {config.setHeartbeatPollDelay(heartbeatPollDelay);}
    if (heartbeatInvokeTimeout != 0) {config.setHeartbeatInvokeTimeout(heartbeatInvokeTimeout);}
    if (sslHandshakeTimeoutMs != 0) {config.setSSLHandshakeTimeoutMs(sslHandshakeTimeoutMs);}
    // Any non-zero value, including 1 or -1, switches the connection to JSON-only by disabling
    // binary; 0 leaves the standard encoding choice untouched.
    if (jsonEncodingEnabled != 0) {
      config.setBinaryAllowed(false);
      config.setJSONAllowed(true);
    }

    return config;
  }
}
