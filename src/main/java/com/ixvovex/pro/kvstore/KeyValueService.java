/*
 * Declares the key-value operations shared by the remote facade and its implementation: ticket
 * refresh, plus reading, listing, writing and removing binary values addressed by project and key.
 */
package com.ixvovex.pro.kvstore;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.keyvalue.KeyEntryList;
import com.ixvovex.pro.armi.keyvalue.ValueData;

interface KeyValueService {
	PROTicket refresh(PROTicket proTicket) throws TimeOutException, UserException;

	ValueData get(PROTicket proTicket, int projectId, String key) throws TimeOutException, UserException;

	KeyEntryList find(PROTicket proTicket, int projectId, String key, boolean recursive) throws TimeOutException, UserException;

	/**
	 * currentSerialNr is the version the caller proposes; the implementation accepts it only when
	 * it exceeds the stored one.
	 */
	void put(PROTicket proTicket, int projectId, String key, byte[] value, int currentSerialNr, String mimeType) throws TimeOutException, UserException;

	void remove(PROTicket proTicket, int projectId, String key) throws TimeOutException, UserException;
}
