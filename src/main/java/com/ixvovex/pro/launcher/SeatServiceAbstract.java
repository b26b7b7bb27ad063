/*
 * Keeps the stored seat table in step with the clients connected to the license server.
 * doReconciliation first deletes all external seats. It then checks each remaining seat: a
 * reserved seat whose id matches a connected username becomes claimed, a reserved seat older than
 * the configured timeout with no client is deleted, and any other seat with no client is deleted.
 * Subclasses supply the connected list and recreate external seats. allSeats reconciles before it
 * reads seats, and both seat-creation methods share saveOrUpdate to handle rows that already
 * exist.
 */
package com.ixvovex.pro.launcher;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.launcher.SeatEntry;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.dao.PROSeatDao;
import com.ixvovex.pro.data.entities.PROSeat;
import com.ixvovex.pro.data.entities.PROSeatState;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.license.ConnectedClient;
import com.ixvovex.pro.license.LicenseServerService;
import com.ixvovex.pro.service.config.ConfigurationService;

import jakarta.inject.Inject;
import jakarta.persistence.EntityExistsException;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public abstract class SeatServiceAbstract extends LifecycleBeanWithMessageSupport implements SeatService {

    @Inject
    private PROSeatDao proSeatDao;
    @Inject
    protected LicenseServerService licenseServerService;
    @Inject
    private ConfigurationService configurationService;

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = DaoException.class)
    public void doReconciliation() throws UserException, TimeOutException, DaoException {

        // Remove all external seats from the database
        // We are creating all of them again from the connected users lists in the next rounds.
        proSeatDao.deleteAllExternal();

        // Get all seats from the database
        List<PROSeat> allSeats = proSeatDao.getAll();

        // Get the list of connected sessions to the license server
        List<ConnectedClient> connected = getConnected();

        // Check the seats reservation timeout configuration
        long currentTime = Clock.systemDefaultZone().millis();
        int seatReservationTimeoutInSeconds = configurationService.getSeatReservationTimeout();
        // The timeout is converted from seconds to milliseconds. For example, with currentTime
        // 1,000,000 and a timeout of 300, removalTime is 700,000: a disconnected reserved seat
        // requested at 650,000 is deleted, and one requested at 750,000 is kept.
        long removalTime = currentTime - seatReservationTimeoutInSeconds * 1000;

        // Consider all seats known to the database
        for (PROSeat seat : allSeats) {
            // Seats are matched to clients by seat id against username, not by the seat's username
            // field.
            String id = seat.getId();

            // Is it currently connected?
            boolean isConnected = connected.stream().anyMatch(connectedClient -> connectedClient.getUsername().equals(id));

            // A reserved seat with no client that is still inside the timeout is left unchanged.
            if (seat.getState().isReserved()) {
                // When the session is connected and reservated claim the seat
                if (isConnected) {
                    // All is good - we move to claimed
                    seat.setState(PROSeatState.CLAIMED);
                    logger.info("Reserved seat {} seems to be claimed, claiming it", id);
                    proSeatDao.update(seat);
                } else if (seat.getRequestTime() < removalTime) {
                    // Reservation timeout, delete the seat to free it up for another session.
                    logger.info("Reserved seat {} is expired, deleting it...", id);
                    proSeatDao.delete(seat.getId());
                }
            } else {
                // We only remove consumed session when they close
                if (!isConnected) {
                    logger.info("Seat {} not found in connected, deleting it", id);
                    proSeatDao.delete(id);
                }
            }
        }

        // Create external seats from the connected list
        createExternalSeats(connected, allSeats);
    }


    /**
     * Each returned client's username is compared with seat ids during reconciliation.
     */
    protected abstract List<ConnectedClient> getConnected() throws UserException, TimeOutException;

    /**
     * Receives the seat list read before the loop, so it still contains seats that the loop
     * deleted or promoted.
     */
    protected abstract void createExternalSeats(List<ConnectedClient> connected, List<PROSeat> allSeats);


    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = DaoException.class)
    public void createExternalSeat(String username, long requestTime) {
        PROSeat newSeat = new PROSeat();
        // External seats are stored as already claimed, with the caller's request time.
        newSeat.setState(PROSeatState.CLAIMED);
        newSeat.setRequestTime(requestTime);
        newSeat.setUsername(username);
        newSeat.setExternal(true);
        newSeat.setDeviceId("Unknown");
        try {
            // With updateIfExists false, an existing row with the same id is kept and this unsaved
            // object is returned.
            saveOrUpdate(newSeat, false);
            logger.trace("Created new seat for {}", username);
        } catch (Exception e) {
            // Failures are logged and swallowed, so one bad entry does not stop the caller from
            // creating the others.
            logger.error("Could not create new external seat for " + username, e);
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = DaoException.class)
    public PROSeat createProSeat(PROTicket ticket, String deviceId, String seatId) throws DaoException {
        PROSeat seat = new PROSeat();
        seat.setUsername(ticket.user.username);
        seat.setEnvironment(ticket.user.environment);
        seat.setDeviceId(deviceId);
        seat.setExternal(false);
        // Starts as reserved at the current time; reconciliation promotes it once a client whose
        // username equals seatId connects.
        seat.setState(PROSeatState.RESERVED);
        seat.setRequestTime(Clock.systemDefaultZone().millis());
        seat.setId(seatId);
        // With updateIfExists true, an existing seat with this id is overwritten by the new
        // reservation.
        return saveOrUpdate(seat, true);
    }

    @Override
    @Transactional(rollbackFor = UserException.class)
    public List<SeatEntry> allSeats() throws UserException, TimeOutException {
        try {
            doReconciliation();
            // Formats in the default time zone; a new formatter is made on each call.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            int seatReservationTimeoutInSeconds = configurationService.getSeatReservationTimeout();
            return proSeatDao.getAllOrderedByStateAndDate().stream().map(seat -> {
                SeatEntry entry = new SeatEntry();
                entry.id = seat.getId();
                entry.user = getUser(seat);
                entry.state = seat.getState().getTitle();
                entry.creationTime = df.format(new Date(seat.getRequestTime()));
                // Computed for every seat, claimed ones too. For example, a request at 12:00:00
                // with a 600-second timeout shows 12:10:00.
                entry.expirationTime = df.format(new Date(seat.getRequestTime() + seatReservationTimeoutInSeconds * 1000));
                return entry;
            }).collect(Collectors.toList());
        } catch (DaoException e) {
            // Wraps the DAO failure with the inherited createServiceException.
            throw createServiceException(e);
        }
    }

    /**
     * Returns "user1@env1" for username user1 and environment env1, or just the username when the
     * environment is null or empty.
     */
    private String getUser(PROSeat seat) {
        if (seat.getEnvironment() == null || seat.getEnvironment().isEmpty()) {
            return seat.getUsername();
        } else {
            return seat.getUsername() + "@" + seat.getEnvironment();
        }
    }

    @Override
    public int seatsCapacity() throws ServiceException {
        return ExecutionContextManager.getContext().getConcurrentUsers();
    }


    /**
     * Tries an insert first. Only EntityExistsException or DataIntegrityViolationException trigger
     * the fallback; any other DaoException propagates.
     */
    private PROSeat saveOrUpdate(PROSeat seat, boolean updateIfExists) throws DaoException {
        try {
            return proSeatDao.create(seat);
        } catch (EntityExistsException | DataIntegrityViolationException e) {
            logger.error("PROSeat " + seat.getId() + " exists", e);
            if (updateIfExists) {
                return proSeatDao.update(seat);
            } else {
                return seat;
            }
        }
    }

    @Override
    public int getPhase() {
        return 0;
    }
}
