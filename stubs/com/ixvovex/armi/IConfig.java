/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi;

public interface IConfig {
	void setCoreName(String name);

	void setMetricRegistry(Object registry);

	void setInvocationTimeout(int ms);

	void setConnectTimeout(int ms);

	void setDispatcherThreads(int count);

	void setForwardBufferSize(int size);

	void setSocketBufferSize(int size);

	void setSlaveRegisterTimeout(int ms);

	void setSlaveUnregisterTimeout(int ms);

	void setHeartbeatPollDelay(int ms);

	void setHeartbeatInvokeTimeout(int ms);

	void setSSLHandshakeTimeoutMs(int ms);

	void setBinaryAllowed(boolean allowed);

	void setJSONAllowed(boolean allowed);
}
