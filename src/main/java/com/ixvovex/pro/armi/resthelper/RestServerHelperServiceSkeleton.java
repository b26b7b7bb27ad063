/*
 * Declares two helper calls. GetObjectVersionUri maps a path array to a string array for a ticket
 * holder. GenerateRequestWithUri takes a DNS name, an auth environment and a resolved URI, but no
 * ticket.
 */
package com.ixvovex.pro.armi.resthelper;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;

/** Server side of the REST server helper service. */
public abstract class RestServerHelperServiceSkeleton extends Skeleton {
	public abstract String[] GetObjectVersionUri(PROTicket ticket, String[] path) throws TimeOutException, UserException;

	public abstract String GenerateRequestWithUri(String dnsName, String authEnv, String resolvedURI) throws TimeOutException, UserException;
}
