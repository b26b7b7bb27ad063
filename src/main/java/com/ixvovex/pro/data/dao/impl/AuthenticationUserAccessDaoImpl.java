/*
 * Spring component that finds the access record of an authentication user by matching the userEnc
 * from the user's primary key against the entity's userEnc field, in a JPQL query built from the
 * entity's simple name. The query goes to the inherited getOptional helper together with the
 * primary key's string form, which yields the Optional result.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.AuthenticationUserAccessDao;
import com.ixvovex.pro.data.entities.AuthenticationUserAccess;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.persistence.TypedQuery;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AuthenticationUserAccessDaoImpl extends GenericDao<AuthenticationUserAccess> implements AuthenticationUserAccessDao {

    @Override
    public Optional<AuthenticationUserAccess> findByUser(PROAuthenticationUser user) throws DaoException {
        final TypedQuery<AuthenticationUserAccess> query = em.createQuery("FROM " + type.getSimpleName() + " s where s.userEnc = :userEnc", type);
        query.setParameter("userEnc", user.getPk().getUserEnc());

        return getOptional(query, user.getPk().toString());
    }

}
