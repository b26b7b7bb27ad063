/*
 * Contract for the current account's customer database: whether it can be set up, its status, and
 * setup on a new or an existing network.
 */
package com.ixvovex.pro.customerdb;

import com.ixvovex.pro.armi.customerdb.CreateNetworkRecord;
import com.ixvovex.pro.armi.customerdb.CustomerDbSetupRecord;
import com.ixvovex.pro.armi.customerdb.CustomerDbStatus;

public interface CustomerDbService
{
    boolean canSetup();

    CustomerDbStatus getForCurrentAccount();

    CustomerDbStatus setupWithNewNetwork(CustomerDbSetupRecord record, CreateNetworkRecord networkRecord);

    CustomerDbStatus setupWithExistingNetwork(CustomerDbSetupRecord record, String networkId);
}
