/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi;

public interface IObjectRegistrar {
	void registerObject(String name, ISkeletonObject object);

	void unregisterObject(String name);
}
