/*
 * Provides CustomerDbService under the AZURE profile without any Cloud Manager access. canSetup
 * logs at debug level and returns false. getForCurrentAccount, both setup methods and the private
 * get throw NotImplementedException.
 */
package com.ixvovex.pro.customerdb;

import com.ixvovex.armi.core.NotImplementedException;
import com.ixvovex.cloud.cloudmanager.common.dto.CustomerDbResponse;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.customerdb.CreateNetworkRecord;
import com.ixvovex.pro.armi.customerdb.CustomerDbSetupRecord;
import com.ixvovex.pro.armi.customerdb.CustomerDbStatus;
import com.ixvovex.pro.common.InjectLogger;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("AZURE")
public class CustomerDbServiceAzureImpl extends LifecycleBeanWithMessageSupport implements CustomerDbService
{
    @InjectLogger
    private Logger logger;

    /**
     * Returning false rather than throwing lets callers treat customer database setup as
     * unavailable.
     */
    @Override
    public boolean canSetup()
    {
        logger.debug("CustomerDbServiceAzure is disabled for Azure.");
        return false;
    }

    @Override
    public CustomerDbStatus getForCurrentAccount()
    {
        throw new NotImplementedException("Not Implemented");
    }

    private CustomerDbResponse get()
    {
        throw new NotImplementedException("Not Implemented");
    }

    @Override
    public CustomerDbStatus setupWithNewNetwork(CustomerDbSetupRecord record, CreateNetworkRecord networkRecord)
    {
        throw new NotImplementedException("Not Implemented");
    }

    @Override
    public CustomerDbStatus setupWithExistingNetwork(CustomerDbSetupRecord record, String networkId)
    {
        throw new NotImplementedException("Not Implemented");
    }

    /**
     * Lifecycle phase 0, matching the AWS implementation.
     */
    @Override
    public int getPhase()
    {
        return 0;
    }

}
