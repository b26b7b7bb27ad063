/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi;

public final class ARMI {
	private ARMI() {
	}

	public static IResourceResolver createDefaultResourceResolver() {
		return new IResourceResolver() {
		};
	}

	/** Defaults: invocation timeout 5 min, connect 10 s, SSL handshake 10 s, 16 dispatcher threads. */
	public static IConfig createStandardConfig() {
		return new StandardConfig();
	}

	public static ICore createInstance(IResourceResolver resolver, IConfig config) {
		return new Core(config instanceof StandardConfig standard ? standard : new StandardConfig());
	}

	/** A plain TCP client of the core listening at uri ("tcp://host:port"). */
	public static ArmiClient connect(String uri) {
		return connect(uri, "");
	}

	/**
	 * A client of the core listening at uri; options "" or null for plain TCP, else an
	 * SSLOptions.serializeToString() whose trust store (or, without one, key store) must trust the server.
	 * Throws ConnectionException when the server cannot be reached.
	 */
	public static ArmiClient connect(String uri, String options) {
		StandardConfig config = new StandardConfig();
		config.setCoreName("client");
		Core core = new Core(config);
		try {
			return new ArmiClient(core, core.connect(uri, options));
		} catch (RuntimeException e) {
			core.shutdown();
			throw e;
		}
	}
}
