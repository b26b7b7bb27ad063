/*
 * Under the Spring "CLOUD" profile, resolves a context by DNS name: it finds the client account
 * and maps it with the inherited getExecutionContext.
 */
package com.ixvovex.pro.common.context;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.data.entities.ClientAccount;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("CLOUD")
public class ExecutionContextServiceCloud extends AbstractExecutionContextService {

	@Override
	public ExecutionContext getExecutionContextByDnsName(String dnsName) throws UserException {
		// An unknown DNS name throws IllegalStateException, not UserException.
		final ClientAccount clientAccount = clientAccountDao.findByDnsName(dnsName).orElseThrow(() -> new IllegalStateException("Could not find account "+ dnsName));
		return getExecutionContext(clientAccount);
	}

}
