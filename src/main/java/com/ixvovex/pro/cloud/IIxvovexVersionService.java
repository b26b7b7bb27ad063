/*
 * Contract for listing, reading, activating and deactivating versions. The Spring profile selects
 * the implementation: a cloud one, or an on-premise one that refuses every call.
 */
package com.ixvovex.pro.cloud;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.cloud.IxvovexVersion;

import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public interface IIxvovexVersionService {
	List<IxvovexVersion> GetIxvovexVersions(PROTicket ticket) throws UserException;

	IxvovexVersion GetIxvovexVersion(PROTicket ticket, String ixvovexVersionID) throws UserException;

	/**
	 * Activation runs in a fresh transaction of its own and is rolled back on UserException.
	 * Deactivation joins any current transaction and is also rolled back on TimeOutException.
	 */
	@Transactional(rollbackFor = {UserException.class}, propagation = Propagation.REQUIRES_NEW)
	void ActivateIxvovexVersion(PROTicket ticket, String ixvovexVersionID) throws UserException;

	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	void DeactivateIxvovexVersion(PROTicket ticket, String ixvovexVersionID) throws UserException, TimeOutException;
}
