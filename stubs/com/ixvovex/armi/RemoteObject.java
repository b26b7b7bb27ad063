/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi;

/** A reference to an object that lives on the other side of a connection. */
public interface RemoteObject {
	Connection getConnection();

	Object invoke(String method, Object... args) throws TimeOutException, UserException;
}
