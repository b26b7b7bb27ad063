/*
 * Builds the account-information reply as seven key/value pairs read from the current execution
 * context. Keys are the names of the AccountInfoKey constants, values are strings from the context
 * getters, and the list follows the order of the adds. It starts with the lifecycle base at phase
 * 3, after the server bean.
 */
package com.ixvovex.pro.accountinfo;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.common.context.ExecutionContext;
import com.ixvovex.pro.common.context.ExecutionContextManager;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component("accountInfoService")
public class AccountInfoService extends LifecycleBeanWithMessageSupport implements IAccountInfoService {

	enum AccountInfoKey {
		REGION,
		DNS_NAME,
		CONCURRENT_SOLVES,
		CONCURRENT_USERS,
		CUSTOMIZATION_PROFILE,
		SOLVER_LICENSES,
		TASK_LICENSES
	}
	
	/**
	 * Local subclass that fills the inherited key and value fields, using the enum constant's name
	 * as the key; for example, REGION becomes "REGION".
	 */
	static class KeyValuePair extends com.ixvovex.pro.armi.server.KeyValuePair
	{
		public KeyValuePair(AccountInfoKey _key, String _value)
		{
			key = _key.name();
			value = _value;
		}
	}
	
	@Override
	public List<com.ixvovex.pro.armi.server.KeyValuePair> RetrieveAccountInfo(PROTicket ticket) throws UserException {
		
		List<com.ixvovex.pro.armi.server.KeyValuePair> accountInfo = new ArrayList<com.ixvovex.pro.armi.server.KeyValuePair>();

		// Every value comes from this context, not from the ticket argument.
		ExecutionContext ec = ExecutionContextManager.getContext();
		
		accountInfo.add(new KeyValuePair(AccountInfoKey.REGION					, ec.getRegion()));
		accountInfo.add(new KeyValuePair(AccountInfoKey.DNS_NAME				, ec.getDnsName()));
		// The two counts are objects turned into text with toString, and the customization profile
		// gives only its profileName.
		accountInfo.add(new KeyValuePair(AccountInfoKey.CONCURRENT_SOLVES		, ec.getConcurrentSolves().toString()));
		accountInfo.add(new KeyValuePair(AccountInfoKey.CONCURRENT_USERS		, ec.getConcurrentUsers().toString()));
		accountInfo.add(new KeyValuePair(AccountInfoKey.CUSTOMIZATION_PROFILE	, ec.getCustomizationProfile().profileName));		
		accountInfo.add(new KeyValuePair(AccountInfoKey.SOLVER_LICENSES			, ec.getSolverLicenses()));
		accountInfo.add(new KeyValuePair(AccountInfoKey.TASK_LICENSES			, ec.getTaskLicenses()));
		
		return accountInfo;
	}

	@Override
	public int getPhase() {
		return 3;
	}
}
