package com.ixvovex.pro;

import com.ixvovex.pro.license.LicenseServerServiceImpl;

import java.lang.reflect.Method;

/**
 * Test-only replacement of the licence service's start-up: it reads the client profile as the
 * real start does, and skips only the PRO licence check, which the licence stand-ins refuse.
 */
public class TestLicenseServerService extends LicenseServerServiceImpl {

	@Override
	protected void initializeService() throws Exception {
		// getDeclaredMethod looks only in LicenseServerServiceImpl itself, so renaming the method
		// there makes start-up fail with NoSuchMethodException.
		Method setupClientProfile = LicenseServerServiceImpl.class.getDeclaredMethod("setupClientProfile");
		setupClientProfile.setAccessible(true);
		setupClientProfile.invoke(this);
	}
}
