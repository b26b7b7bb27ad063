/*
 * Contract for exposing the ARMI core and for adding or removing named skeleton services on it.
 */
package com.ixvovex.pro;

import com.ixvovex.armi.ICore;
import com.ixvovex.armi.ISkeletonObject;

public interface IPROServer {

	ICore getArmiCore();
	
	void registerArmiService(String serviceName, ISkeletonObject serviceImplementation);

	void unregisterArmiService(String serviceName, ISkeletonObject serviceImplementation);
	
}
