/*
 * Contract for claiming and releasing a seat by id.
 */
package com.ixvovex.pro.launcher;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

public interface SeatManager {

    void claimSeat(String seatId);

    void releaseSeat(String id) throws UserException, TimeOutException;
}
