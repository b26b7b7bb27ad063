package com.ixvovex.pro.armi.license;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/** Server side of the remote service registered as "PROLicenseService". */
public abstract class PROLicenseServiceSkeleton extends Skeleton {
	/**
	 * Takes a DNS name; unlike the other services, no ticket is passed.
	 */
	public abstract String PROLicenseInfo(String dnsName) throws TimeOutException, UserException;
}
