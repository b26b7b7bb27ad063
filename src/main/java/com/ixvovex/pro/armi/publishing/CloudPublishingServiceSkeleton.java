/*
 * Declares the listing of cloud IXVOVEX versions and of client architectures, each as a string
 * array, and the publishing of one version for one architecture.
 */
package com.ixvovex.pro.armi.publishing;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;

/** Server side of the cloud publishing service. */
public abstract class CloudPublishingServiceSkeleton extends Skeleton {
	public abstract String[] GetCloudIxvovexVersions(PROTicket ticket) throws TimeOutException, UserException;

	public abstract String[] GetCloudClientArchitectures(PROTicket ticket) throws TimeOutException, UserException;

	/**
	 * Takes one version and one architecture, so publishing several combinations needs one call
	 * each.
	 */
	public abstract void PublishIxvovexVersion(PROTicket ticket, String ixvovexVersion, String clientArchitecture) throws TimeOutException, UserException;
}
