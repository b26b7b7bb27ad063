/*
 * Declares the two seat queries an implementation must answer for a ticket holder: the list of
 * SeatEntry records, and the capacity as an int. Either may fail with TimeOutException or
 * UserException.
 */
package com.ixvovex.pro.armi.launcher;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;

import java.util.List;

/** Server side of the remote service registered as "SeatService". */
public abstract class SeatServiceSkeleton extends Skeleton {
	public abstract List<SeatEntry> AllSeats(PROTicket ticket) throws TimeOutException, UserException;

	public abstract int SeatsCapacity(PROTicket ticket) throws TimeOutException, UserException;
}
