package com.ixvovex.pro.common.context;

import com.ixvovex.armi.UserException;

/**
 * Resolves an account's configuration into an ExecutionContext. Implementations differ in how a
 * DNS name is looked up.
 */
public interface ExecutionContextService {

	/**
	 * This will resolve the account by its DNS name.
	 * 
	 * @param requestDnsName
	 *            The DNS name of the account to retrieve
	 * @return the ExecutionContext of the account
	 * @throws UserException
	 */
	ExecutionContext getExecutionContextByDnsName(String requestDnsName) throws UserException;

	/**
	 * This will resolve the account by its id.
	 *
	 * @param accountId
	 *            The accountid of the account to retrieve
	 * @return the ExecutionContext of the account
	 * @throws UserException
	 */
	ExecutionContext getExecutionContextByAccount(Long accountId) throws UserException;

}
