package com.ixvovex.pro.license.jni;

import com.ixvovex.pro.common.utils.NativeCheck;
import com.ixvovex.pro.common.utils.NativeLoader;

/**
 * JNILicensing provides a Java interface to native Licensing code. The class
 * must stay in sync with the native code.
 */
public class JNALicensing {

	static {
        // Runs once, on first use of the class. On Windows the runtime and logging libraries are
        // loaded before JNILicensing. Other systems load nothing here, and the caller skips the
        // PRO license check on macOS.
        switch (NativeCheck.getOperatingSystemType()) {
        	case Windows:
        		NativeLoader.loadLibrary("msvcr120");
				NativeLoader.loadLibrary("msvcp120");
				NativeLoader.loadLibrary("log4cxx-vc120_x64_Release");
        		NativeLoader.loadLibrary("JNILicensing");
                break;
        	case Linux:
        		NativeLoader.loadLibrary("JNILicensing");
                break;
                default:
                	/* nothing to do here */
		}
	}

	/**
	 * Connects to the license.
	 *
	 * @param demoProfile The license profile to connect to.
	 */
	native public void connect(String demoProfile);

	/**
	 * Checks whether a license connection is available.
	 *
	 * @param reconnect If true, reconnect automatically.
	 * @return True if connected, false otherwise.
	 */
	native public boolean isConnected(boolean reconnect);

	/**
	 * @return The customer text.
	 */
	native public String getCustomerText();
}
