/*
 * Looks up client accounts with the entity manager and entity type set up by GenericDao: by id,
 * where an unknown id throws instead of giving null, and by name or DNS name ignoring case.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.ClientAccountDao;
import com.ixvovex.pro.data.entities.ClientAccount;

import jakarta.persistence.TypedQuery;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class ClientAccountDaoImpl extends GenericDao<ClientAccount> implements ClientAccountDao {

    @Override
    public ClientAccount findById(Long accountId) {
        ClientAccount account = em.find(type, accountId);
        if (account == null) {
            throw new IllegalStateException("Could not find account " + accountId);
        }
        return account;
    }

    @Override
    public Optional<ClientAccount> findByName(String name) {
        return findFirstIgnoringCase("name", name);
    }

    @Override
    public Optional<ClientAccount> findByDnsName(String dnsName) {
        return findFirstIgnoringCase("dnsName", dnsName);
    }

    /**
     * Both sides go through lower(), so "Acme" finds a row stored as "ACME"; ordering by id and
     * keeping one result means the lowest id wins when rows differ only in case.
     */
    private Optional<ClientAccount> findFirstIgnoringCase(String attribute, String value) {
        final TypedQuery<ClientAccount> query = em.createQuery(
                "FROM " + type.getSimpleName() + " a WHERE lower(a." + attribute + ") = lower(:value) ORDER BY a.id", type);
        query.setParameter("value", value);
        query.setMaxResults(1);
        return query.getResultList().stream().findFirst();
    }
}
