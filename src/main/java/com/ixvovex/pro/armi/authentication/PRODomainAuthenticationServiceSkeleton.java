package com.ixvovex.pro.armi.authentication;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/** Server side of the remote service registered as "PRODomainAuthenticationService". */
public abstract class PRODomainAuthenticationServiceSkeleton extends Skeleton {
	/**
	 * Returns an int; the token, the ticket and the server message travel in the
	 * DomainNegotationData struct.
	 */
	public abstract int NegotiateDomainTicket(String dnsName, DomainNegotationData data) throws TimeOutException, UserException;
}
