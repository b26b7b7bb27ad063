/*
 * Schedules and cancels migrations of the current account's customer database through Cloud
 * Manager REST calls. Each operation first fetches the target network from Cloud Manager and
 * throws if it belongs to a different account than the execution context. A cancel finds that
 * network through the migration's destination. Scheduling reads the customer database id from
 * CustomerDbService and returns the Cloud Manager response after conversion by Converter.
 */
package com.ixvovex.pro.customerdb;

import com.ixvovex.cloud.cloudmanager.common.dto.CustomerDbMigrationRequest;
import com.ixvovex.cloud.cloudmanager.common.dto.CustomerDbMigrationResponse;
import com.ixvovex.cloud.cloudmanager.common.dto.NetworkResponse;
import com.ixvovex.pro.armi.customerdb.MigrationStatus;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.ExpectedRuntimeException;

import java.time.Instant;
import java.util.Date;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@Profile("CO_MANAGER_AWARE")
public class CustomerDbMigrationServiceImpl implements CustomerDbMigrationService
{
    @Inject
    private RestTemplate           restTemplate;
    @Inject
    private CustomerDbService      customerDbService;
    @Inject
    private MessageSupport         messageSource;
    @Inject
    private Converter              converter;
    @InjectLogger
    private Logger                 logger;

    /**
     * The order matters: authorization, then the customer database lookup, then the POST. A
     * network of another account therefore aborts the call before any migration is created.
     */
    @Override
    public MigrationStatus migrateDatabaseToTestNetwork(String networkId, long scheduledTime)
    {
        checkAuthorizationForNetwork(networkId);
        CustomerDbMigrationRequest request = new CustomerDbMigrationRequest();
        request.setDestinationNetwork(networkId);
        request.setCustomerDb(customerDbService.getForCurrentAccount().id);
        // scheduledTime is epoch milliseconds, so 1000 becomes a Date one second after the epoch.
        Date scheduledDate = Date.from(Instant.ofEpochMilli(scheduledTime));
        request.setScheduledTime(scheduledDate);
        CustomerDbMigrationResponse migrationResponse = restTemplate.postForObject(CloudManagerHelper.getCustomerDbMigrationUrl(),
                request, CustomerDbMigrationResponse.class);
        logger.info("Got response with id = {}, scheduled date = {} and status = {} from scheduledTime milliseconds {}",
                migrationResponse.getId(), migrationResponse.getScheduledTime(), migrationResponse.getStatus(),
                scheduledTime);
        return converter.convert(migrationResponse);
    }

    @Override
    public void cancelDatabaseMigration(String migrationId)
    {
        // A migration has no account of its own here, so access is checked against the account
        // that owns its destination network before the DELETE is sent.
        checkAuthorizationForMigration(migrationId);
        restTemplate.delete(CloudManagerHelper.getCustomerDbMigrationUrl(migrationId));
        logger.info("Deleted migration with id {}", migrationId);
    }

    /**
     * Compares the network's owning account id with the context's account id using Long.equals. A
     * mismatch throws ExpectedRuntimeException carrying the PROMSG_ACTION_NO_ACCESS code and its
     * localized message.
     */
    private void checkAuthorizationForNetwork(String networkId)
    {
        NetworkResponse networkResponse = restTemplate.getForObject(CloudManagerHelper.getNetworksUrl(networkId),
                NetworkResponse.class);
        if (!networkResponse.getAccount().getId().equals(ExecutionContextManager.getContext().getAccountId()))
        {
            throw new ExpectedRuntimeException(MessageSupport.Message.PROMSG_ACTION_NO_ACCESS.getCode(), messageSource.getMessage(MessageSupport.Message.PROMSG_ACTION_NO_ACCESS));
        }
    }

    /**
     * This costs two GET requests before the DELETE: one for the migration and one for its
     * destination network.
     */
    private void checkAuthorizationForMigration(String migrationId)
    {
        CustomerDbMigrationResponse migrationResponse = restTemplate.getForObject(CloudManagerHelper.getCustomerDbMigrationUrl(migrationId),
                CustomerDbMigrationResponse.class);
        checkAuthorizationForNetwork(migrationResponse.getDestinationNetworkId());
    }
}
