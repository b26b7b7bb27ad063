package com.ixvovex.pro.accountinfo;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.server.KeyValuePair;

import java.util.List;

/**
 * The ARMI facade reaches this through an executor; implementations get the ticket but may use the
 * thread's execution context.
 */
public interface IAccountInfoService {
	
	/*
	 * Returns information regarding the account license
	 * 
	 * @param ticket
	 * @return A list of key-value pairs describing the account
	 * 
	*/
    List<KeyValuePair> RetrieveAccountInfo(PROTicket ticket) throws UserException;
}
