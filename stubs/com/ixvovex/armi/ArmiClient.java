/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): the client used by remote callers and tests. */
package com.ixvovex.armi;

import java.util.List;

/**
 * One connection to a core plus a small core of its own, so that local objects passed as arguments
 * (callbacks, file retrievers: anything implementing a remote interface) can be called back.
 */
public final class ArmiClient implements AutoCloseable {
	private final Core core;
	private final Conn conn;

	ArmiClient(Core core, Conn conn) {
		this.core = core;
		this.conn = conn;
	}

	/**
	 * Calls a method of the service registered under that name and returns its result (null for void).
	 * Rethrows the server's UserException (code and message kept), TimeOutException and
	 * RemoteNullPointerException (no such active service); ConnectionException when the connection is gone.
	 * Pass a single array argument as (Object) array.
	 */
	public Object call(String service, String method, Object... args) throws TimeOutException, UserException {
		return conn.call(service, method, args);
	}

	/** The registered service as a RemoteObject, e.g. for a generated stub's constructor. */
	public RemoteObject getRemoteObject(String service) {
		return new Conn.Ref(conn, service);
	}

	/** The registered service as a typed stub (the generated one if present, else a dynamic proxy). */
	public <T extends IObject> T lookup(String service, Class<T> remoteInterface) {
		return remoteInterface.cast(Codec.stub(getRemoteObject(service), List.of(remoteInterface)));
	}

	public Connection getConnection() {
		return conn;
	}

	@Override
	public void close() {
		core.shutdown();
	}
}
