/*
 * Contract for creating networks, deleting and fetching a network by id, and listing the networks
 * of the current account.
 */
package com.ixvovex.pro.customerdb;

import com.ixvovex.pro.armi.customerdb.CreateNetworkRecord;
import com.ixvovex.pro.armi.customerdb.NetworkRecord;

import java.util.List;

public interface NetworkService
{
    NetworkRecord createNetwork(CreateNetworkRecord networkRecord);

    void deleteNetwork(String networkId);

    List<NetworkRecord> getNetworksForCurrentAccount();

    NetworkRecord        get(String networkId);
}
