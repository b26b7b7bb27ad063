/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi;

import java.nio.ByteBuffer;

public interface ICore {
	void startListenService(String uri, String options) throws UserException;

	IObjectRegistrar getObjectRegistrar();

	void activate(ISkeletonObject object);

	void deactivate(ISkeletonObject object);

	void shutdown();

	void loadRecord(Object record, ByteBuffer buffer, String encoding);

	ByteBuffer storeRecord(Object record, String encoding);
}
