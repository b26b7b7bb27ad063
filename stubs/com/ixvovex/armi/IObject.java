/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi;

public interface IObject {
	int getLocalObjectId();

	void heartbeat() throws TimeOutException, UserException;

	boolean refersToSameObject(IObject other);

	String getVersion() throws TimeOutException, UserException;
}
