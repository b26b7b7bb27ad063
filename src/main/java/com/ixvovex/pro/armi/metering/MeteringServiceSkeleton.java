package com.ixvovex.pro.armi.metering;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.pro.armi.authentication.PROTicket;

/** Server side of the metering service. */
public abstract class MeteringServiceSkeleton extends Skeleton {
	/**
	 * Returns void and declares no checked exceptions; no result comes back.
	 */
	public abstract void onTelemetry(PROTicket ticket, SessionActivity sessionActivity);
}
