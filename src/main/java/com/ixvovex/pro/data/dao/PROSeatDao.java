/*
 * Seats listed by state and date, bulk removal of external seats, and lookup by device, user and
 * environment.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.PROSeat;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;
import java.util.Optional;

public interface PROSeatDao extends IGenericDao<PROSeat> {

    List<PROSeat> getAllOrderedByStateAndDate();

    int deleteAllExternal();

    Optional<PROSeat> getByDeviceAndUser(String deviceId, String username, String environment) throws DaoException;

}
