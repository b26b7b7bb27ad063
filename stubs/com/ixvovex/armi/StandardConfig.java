/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): the configuration behind ARMI.createStandardConfig(). */
package com.ixvovex.armi;

/**
 * Settings read by the stand-in core: invocation, connect and SSL handshake timeouts, dispatcher threads
 * and socket buffer size. The others are kept but have no effect here.
 */
final class StandardConfig implements IConfig {
	String coreName = "armi";
	Object metricRegistry;
	int invocationTimeout = 300_000;
	int connectTimeout = 10_000;
	int dispatcherThreads = 16;
	int forwardBufferSize = 65_536;
	int socketBufferSize = 0; // 0 = operating system default
	int slaveRegisterTimeout = 10_000;
	int slaveUnregisterTimeout = 10_000;
	int heartbeatPollDelay = 10_000;
	int heartbeatInvokeTimeout = 10_000;
	int sslHandshakeTimeoutMs = 10_000;
	boolean binaryAllowed = true;
	boolean jsonAllowed = false;

	@Override public void setCoreName(String name) { coreName = name; }
	@Override public void setMetricRegistry(Object registry) { metricRegistry = registry; }
	@Override public void setInvocationTimeout(int ms) { invocationTimeout = ms; }
	@Override public void setConnectTimeout(int ms) { connectTimeout = ms; }
	@Override public void setDispatcherThreads(int count) { dispatcherThreads = count; }
	@Override public void setForwardBufferSize(int size) { forwardBufferSize = size; }
	@Override public void setSocketBufferSize(int size) { socketBufferSize = size; }
	@Override public void setSlaveRegisterTimeout(int ms) { slaveRegisterTimeout = ms; }
	@Override public void setSlaveUnregisterTimeout(int ms) { slaveUnregisterTimeout = ms; }
	@Override public void setHeartbeatPollDelay(int ms) { heartbeatPollDelay = ms; }
	@Override public void setHeartbeatInvokeTimeout(int ms) { heartbeatInvokeTimeout = ms; }
	@Override public void setSSLHandshakeTimeoutMs(int ms) { sslHandshakeTimeoutMs = ms; }
	@Override public void setBinaryAllowed(boolean allowed) { binaryAllowed = allowed; }
	@Override public void setJSONAllowed(boolean allowed) { jsonAllowed = allowed; }
}
