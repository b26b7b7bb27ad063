/*
 * Declares a single lookup that returns the ticket holder's account details as a list of
 * KeyValuePair entries, failing with TimeOutException or UserException.
 */
package com.ixvovex.pro.armi.server;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;

import java.util.List;

/** Server side of the account info service. */
public abstract class AccountInfoServiceSkeleton extends Skeleton {
	public abstract List<KeyValuePair> RetrieveAccountInfo(PROTicket ticket) throws TimeOutException, UserException;
}
