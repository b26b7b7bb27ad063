/*
 * Implements customer database operations for the AWS and CO_MANAGER_AWARE profiles by calling
 * Cloud Manager's account and customerDbs endpoints. Every operation starts with a GET of the
 * current account's customer database. canSetup reduces that GET to true or false. Setup reuses it
 * to get the database id, then issues a PUT to an id-specific endpoint and converts the response.
 */
package com.ixvovex.pro.customerdb;

import com.ixvovex.cloud.cloudmanager.common.dto.CustomerDbResponse;
import com.ixvovex.cloud.cloudmanager.common.dto.CustomerDbSetupRequest;
import com.ixvovex.cloud.cloudmanager.common.dto.CustomerDbSetupWithExistingNetworkRequest;
import com.ixvovex.cloud.cloudmanager.common.dto.CustomerDbSetupWithNewNetworkRequest;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.customerdb.CreateNetworkRecord;
import com.ixvovex.pro.armi.customerdb.CustomerDbSetupRecord;
import com.ixvovex.pro.armi.customerdb.CustomerDbStatus;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.exceptions.ExpectedRuntimeException;

import javax.inject.Inject;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@Profile("AWS & CO_MANAGER_AWARE")
public class CustomerDbServiceAWSImpl extends LifecycleBeanWithMessageSupport implements CustomerDbService
{
    @Inject
    private Converter    converter;
    @Inject
    private RestTemplate restTemplate;

    /**
     * Returns true only if the GET succeeds. Any ExpectedRuntimeException gives false, and a 404
     * (error code 10404) is not logged. Exceptions of other types propagate to the caller.
     */
    @Override
    public boolean canSetup()
    {
        try
        {
            get();
            return true;
        }
        catch (ExpectedRuntimeException e)
        {
            // error codes of HTTP failures are offset by 10000; a missing customer DB is not logged
            if (e.getErrorCode() != 10000 + HttpStatus.NOT_FOUND.value())
            {
                logger.error("Got error while getting customer DB", e);
            }
        }
        return false;
    }

    @Override
    public CustomerDbStatus getForCurrentAccount()
    {
        CustomerDbResponse customerDbResponse = get();
        return converter.convert(customerDbResponse);
    }

    /**
     * The account id from the execution context becomes part of the path, so account 42 requests
     * base + "/accounts/42/customerDb".
     */
    private CustomerDbResponse get()
    {
        Long accountId = ExecutionContextManager.getContext().getAccountId();
        return restTemplate.getForObject(CloudManagerHelper.getAccountsUrl(accountId + "/customerDb"), CustomerDbResponse.class);
    }

    @Override
    public CustomerDbStatus setupWithNewNetwork(CustomerDbSetupRecord record, CreateNetworkRecord networkRecord)
    {
        CustomerDbSetupWithNewNetworkRequest request = new CustomerDbSetupWithNewNetworkRequest();
        request.setAdminUsername(record.adminUsername);
        request.setAdminPassword(record.adminPassword);
        request.setCidr(networkRecord.cidr);
        request.setAssignAutomatically(networkRecord.assignAutomatically);
        // The suffix names the Cloud Manager endpoint, which differs between the new-network and
        // existing-network requests.
        return setup("setupWithNewNetwork", request);
    }

    @Override
    public CustomerDbStatus setupWithExistingNetwork(CustomerDbSetupRecord record, String networkId)
    {
        CustomerDbSetupWithExistingNetworkRequest request = new CustomerDbSetupWithExistingNetworkRequest();
        request.setAdminUsername(record.adminUsername);
        request.setAdminPassword(record.adminPassword);
        request.setNetworkId(networkId);
        return setup("setupWithExistingNetwork", request);
    }

    /**
     * Setup needs an existing customer database record, because its id comes from
     * getForCurrentAccount. For id 7 and suffix "setupWithNewNetwork", the PUT goes to base +
     * "/customerDbs/7/setupWithNewNetwork".
     */
    private CustomerDbStatus setup(String urlSuffix, CustomerDbSetupRequest request)
    {
        CustomerDbStatus customerDbStatus = getForCurrentAccount();
        ResponseEntity<CustomerDbResponse> entity = restTemplate.exchange(CloudManagerHelper.getCustomerDbUrl(customerDbStatus.id + "/" + urlSuffix),
                HttpMethod.PUT, new HttpEntity<>(request), CustomerDbResponse.class);
        return converter.convert(entity.getBody());
    }

    /**
     * Lifecycle phase 0, the same phase used by the other beans in this package.
     */
    @Override
    public int getPhase()
    {
        return 0;
    }
}
