/*
 * Handles data access for seats. It lists them by state and request time, finds one by device,
 * user and environment, bulk-deletes external seats, and creates and deletes seats by id. Creation
 * fills in a compact UUID id when none is set. Deletes run as bulk JPQL statements, without
 * loading the entities first.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.PROSeatDao;
import com.ixvovex.pro.data.entities.PROSeat;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component("PROSeatDao")
public class PROSeatDaoImpl extends GenericDao<PROSeat> implements PROSeatDao
{
    @Override
    public List<PROSeat> getAllOrderedByStateAndDate()
    {
        // Sorts by state descending first, then oldest request time first within each state.
        TypedQuery<PROSeat> query = em.createQuery(
                "FROM " + type.getSimpleName() + " s order by s.state desc, s.requestTime asc",
                type);
        return query.getResultList();
    }

    @Override
    public Optional<PROSeat> getByDeviceAndUser(String deviceId, String username, String environment) throws DaoException
    {
        // All three fields must match exactly, with case respected, unlike the case-insensitive
        // delete below.
        TypedQuery<PROSeat> query = em.createQuery(
                "FROM " + type.getSimpleName() + " s where s.deviceId = :deviceId and s.username = :username and s.environment = :environment",
                type);
        query.setParameter("deviceId", deviceId);
        query.setParameter("username", username);
        query.setParameter("environment", environment);
        // The label joins the three keys as device/user@environment; for example, device d1, user
        // u1 and environment prod give 'd1/u1@prod'.
        return getOptional(query, deviceId+"/"+username+"@"+environment);
    }

    @Override
    public int deleteAllExternal()
    {
        // Removes every row whose external flag equals 1, and returns the number of rows deleted
        // as reported by executeUpdate.
        Query query = em.createQuery("DELETE FROM " + type.getSimpleName() + " s where s.external = :external");
        query.setParameter("external", 1);
        return query.executeUpdate();
    }

    @Override
    public PROSeat create(PROSeat entity) throws DaoException {
        if (entity.getId() == null)
        {
            // Removing the hyphens from a UUID leaves 32 hexadecimal characters; a caller-supplied
            // id is kept unchanged.
            entity.setId(UUID.randomUUID().toString().replace("-", ""));
        }
        return super.create(entity);
    }

    @Override
    public void delete(Object id)
    {
        // The id comparison ignores case, so ids that differ only in letter case both match. When
        // no row matches, zero rows are affected and no error is raised.
        Query query = em.createQuery("DELETE FROM " + type.getSimpleName() + " s where lower(s.id) = lower(:id)");
        query.setParameter("id", id);
        query.executeUpdate();
    }
}
