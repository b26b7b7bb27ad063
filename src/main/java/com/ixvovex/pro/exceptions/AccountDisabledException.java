package com.ixvovex.pro.exceptions;

import com.ixvovex.armi.UserException;

/**
 * AccountDisabledException is thrown when a login is attempted on a disabled
 * account.
 *
 */
public class AccountDisabledException extends UserException {

	/**
	 * The error code and message are passed to UserException unchanged; no standardized message is
	 * built here.
	 */
	public AccountDisabledException(final int aErrorCode, final String aMessage) {
		super(aErrorCode, aMessage);
	}
}
