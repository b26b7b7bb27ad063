/*
 * Lists and reads runtime versions and switches them on or off by version id, each call taking the
 * caller's PROTicket. Activate and Deactivate return nothing, so a caller sees their effect
 * through the activated and activation_date fields that later Get calls return.
 */
package com.ixvovex.pro.armi.cloud;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;

import java.util.List;

/** Server side of the remote service registered as "IxvovexVersionService". */
public abstract class IxvovexVersionServiceSkeleton extends Skeleton {
	public abstract List<IxvovexVersion> GetIxvovexVersions(PROTicket ticket) throws TimeOutException, UserException;

	public abstract IxvovexVersion GetIxvovexVersion(PROTicket ticket, String ixvovexVersionID) throws TimeOutException, UserException;

	public abstract void ActivateIxvovexVersion(PROTicket ticket, String ixvovexVersionID) throws TimeOutException, UserException;

	public abstract void DeactivateIxvovexVersion(PROTicket ticket, String ixvovexVersionID) throws TimeOutException, UserException;
}
