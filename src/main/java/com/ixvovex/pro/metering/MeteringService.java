package com.ixvovex.pro.metering;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.metering.SessionActivity;

/**
 * Interface for service that provides metering.
 * 
 */
public interface MeteringService {
	/**
	 * The method called for submitting a session metrics
	 * 
	 * @param operator PROTicket of the operator
	 * @param sessionActivity session characteristics and activities in which metrics are gathered
	 * @throws UserException
	 */
	void onTelemetry(PROTicket operator, SessionActivity sessionActivity) throws UserException;
}
