package com.ixvovex.pro.armi.service;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.pro.armi.authentication.PROTicket;

/** Server side of the service starter; both methods are one-way and answer through the callback. */
public abstract class ServiceStarterServiceSkeleton extends Skeleton {
	public abstract void obtainServiceUri(PROTicket ticket, ExternalServiceRequest externalServiceRequest, IObtainServiceUriCallback callback);

	/**
	 * Timeouts are in seconds; storedApp and performanceProfile are plain strings; the outcome
	 * goes to callback.
	 */
	public abstract void launchContainer(PROTicket ticket, LaunchContainerSpec spec, String storedApp, Timeouts timeouts, String performanceProfile,
			ILaunchContainerCallback callback);
}
