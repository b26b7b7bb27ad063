/*
 * Runs the SAML exchange for an account named by dnsName. GenerateRequest produces a request
 * string per environment, HandleResponse turns the samlResponse into a PROTicket, and SpMetadata
 * returns metadata; none of them takes a ticket.
 */
package com.ixvovex.pro.armi.authentication;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/** Server side of the remote service registered as "PROSamlAuthenticationService". */
public abstract class SamlAuthenticationServiceSkeleton extends Skeleton {
	public abstract String GenerateRequest(String dnsName, String environment) throws TimeOutException, UserException;

	public abstract PROTicket HandleResponse(String dnsName, String environment, String samlResponse) throws TimeOutException, UserException;

	public abstract String SpMetadata(String dnsName) throws TimeOutException, UserException;
}
