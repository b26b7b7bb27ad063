/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi;

/** Implemented by every stub and proxy that stands for an object on the other side of a connection. */
public interface IRemoteReference {
	RemoteObject getRemoteObject();
}
