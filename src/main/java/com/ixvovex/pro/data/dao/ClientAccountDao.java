package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.ClientAccount;

import java.util.Optional;

/**
 * Name and DNS name lookups return the lowest-id row when several differ only in case.
 */
public interface ClientAccountDao extends IGenericDao<ClientAccount> {

    /**
     * Never null: an unknown id throws IllegalStateException.
     */
    ClientAccount findById(Long accountId);

    /**
     * Matches the name regardless of case.
     */
    Optional<ClientAccount> findByName(String name);

    /**
     * Matches the DNS name regardless of case.
     */
    Optional<ClientAccount> findByDnsName(String dnsName);
}
