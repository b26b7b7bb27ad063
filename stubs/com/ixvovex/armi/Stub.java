/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi;

/** Base of the generated client-side stubs: every call goes to the remote object. */
public abstract class Stub implements IObject, IRemoteReference {
	private final RemoteObject remoteObject;

	protected Stub(RemoteObject remoteObject) {
		this.remoteObject = remoteObject;
	}

	@Override
	public RemoteObject getRemoteObject() {
		return remoteObject;
	}

	protected Object invoke(String method, Object... args) throws TimeOutException, UserException {
		return remoteObject.invoke(method, args);
	}

	/** A one-way call: no answer is expected, so any failure means the peer is gone. */
	protected void invokeOneWay(String method, Object... args) {
		try {
			invoke(method, args);
		} catch (TimeOutException | UserException e) {
			throw new ConnectionException(e.getMessage());
		}
	}

	@Override
	public int getLocalObjectId() {
		return 0;
	}

	@Override
	public void heartbeat() throws TimeOutException, UserException {
		invoke("heartbeat");
	}

	@Override
	public boolean refersToSameObject(IObject other) {
		return other instanceof Stub && ((Stub) other).remoteObject.equals(remoteObject);
	}

	@Override
	public String getVersion() throws TimeOutException, UserException {
		return "";
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + remoteObject + ")";
	}
}
