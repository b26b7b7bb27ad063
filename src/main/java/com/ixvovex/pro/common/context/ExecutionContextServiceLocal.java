package com.ixvovex.pro.common.context;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.data.entities.ClientAccount;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!CLOUD")
public class ExecutionContextServiceLocal extends AbstractExecutionContextService {

    /**
     * On-premise there is one (1) account, which has the name 'ixvovex'.
     */
    @Override
    public ExecutionContext getExecutionContextByDnsName(String dnsName) throws UserException {
        // On-premise there is only the 'ixvovex' account, so the dnsName is not used for the lookup
        ClientAccount clientAccount = clientAccountDao.findByName("ixvovex")
                .orElseThrow(() -> new IllegalStateException("Could not find account ixvovex"));
        // The context is built from the 'ixvovex' account, but it carries the dnsName that the
        // caller asked for.
        ExecutionContext ctx = getExecutionContext(clientAccount);
        ctx.setDnsName(dnsName);
        return ctx;
    }

}
