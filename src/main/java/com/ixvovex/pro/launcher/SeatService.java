/*
 * Contract for seat bookkeeping. Implementations reconcile stored seats with the clients connected
 * to the license server, create reserved and external seats, and report the seat list and
 * capacity. The Cloud and Local implementations are chosen by Spring profile.
 */
package com.ixvovex.pro.launcher;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.launcher.SeatEntry;
import com.ixvovex.pro.data.entities.PROSeat;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;

import java.util.List;

public interface SeatService {

    void doReconciliation() throws UserException, TimeOutException, DaoException;

    void createExternalSeat(String username, long requestTime);

    PROSeat createProSeat(PROTicket ticket, String deviceId, String seatId) throws DaoException;

    List<SeatEntry> allSeats() throws UserException, TimeOutException;

    int seatsCapacity() throws ServiceException;
}
