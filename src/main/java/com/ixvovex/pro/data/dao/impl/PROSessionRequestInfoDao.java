/*
 * Deletes PROSessionRequestInfo entities in bulk by id with a JPQL DELETE.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.IPROSessionRequestInfoDao;
import com.ixvovex.pro.data.entities.PROSessionRequestInfo;

import jakarta.persistence.Query;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * @see IPROSessionRequestInfoDao
 */
@Component(value = "PROSessionRequestInfoDao")
public class PROSessionRequestInfoDao extends GenericDao<PROSessionRequestInfo> implements IPROSessionRequestInfoDao {

    @Override
    public void deleteAll(List<String> ids) {
        // Empty input or a lone "*" deletes nothing; other ids are matched exactly, without
        // lowercasing.
        if (ids.isEmpty() || (ids.size() == 1 && ids.get(0).equals("*"))) {
            return;
        }
        StringBuilder queryString = new StringBuilder()
                .append("DELETE FROM ")
                .append(type.getSimpleName())
                .append(" s ");
        queryString.append("WHERE s.id in (:ids)");
        Query query = em.createQuery(queryString.toString());
        query.setParameter("ids", ids);
        query.executeUpdate();
    }

}
