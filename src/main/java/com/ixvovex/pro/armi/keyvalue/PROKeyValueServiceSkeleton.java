/*
 * Reads and writes a key/value store addressed by an int projectId and a string key. get returns
 * the value with its mimeType and serialNo, and find returns only KeyData entries and can search
 * recursively. put takes a currentSerialNr with the new bytes, the same kind of number that get
 * and find report as serialNo.
 */
package com.ixvovex.pro.armi.keyvalue;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;

/** Server side of the remote service registered as "keyvalue/PROKeyValueService". */
public abstract class PROKeyValueServiceSkeleton extends Skeleton {
	public abstract PROTicket refresh(PROTicket ticket) throws TimeOutException, UserException;

	public abstract ValueData get(PROTicket ticket, int projectId, String key) throws TimeOutException, UserException;

	public abstract KeyEntryList find(PROTicket ticket, int projectId, String key, boolean recursive) throws TimeOutException, UserException;

	public abstract void put(PROTicket ticket, int projectId, String key, byte[] value, int currentSerialNr, String mimeType) throws TimeOutException, UserException;

	public abstract void remove(PROTicket ticket, int projectId, String key) throws TimeOutException, UserException;
}
