/*
 * Exposes seat listing and seat capacity as a remote service. Each call passes through
 * executeAsRootAdmin with the caller's ticket and then goes to SeatService. On start it sets an
 * audit event logger and registers under SERVICE_NAME; on stop it unregisters.
 */
package com.ixvovex.pro.launcher;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.launcher.SeatEntry;
import com.ixvovex.pro.armi.launcher.SeatServiceSkeleton;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import java.util.List;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component
public class Armi2SeatService extends SeatServiceSkeleton implements SmartLifecycle {

    public static final String SERVICE_NAME = "SeatService";

    private boolean isRunning;

    @Inject
    private IPROServer proServer;
    @Inject
    private ServiceMethodExecutor executor;
    @Inject
    private ILogEventAppender auditLogger;
    @Inject
    private SeatService seatService;

    @Override
    public List<SeatEntry> AllSeats(PROTicket ticket) throws UserException {
        // In the SeatService implementations shown, listing first runs reconciliation, so this
        // call can delete and create seat rows.
        return executor.executeAsRootAdmin(ticket, seatService::allSeats);
    }

    @Override
    public int SeatsCapacity(PROTicket ticket) throws UserException {
        // In the shown implementations this is the execution context's concurrent-user limit, not
        // a count of stored seats.
        return executor.executeAsRootAdmin(ticket, seatService::seatsCapacity);
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public int getPhase() {
        // With the highest phase, Spring starts this bean after lower-phase beans and stops it
        // before them.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(Runnable callback) {
        stop();
        // Runs after unregistration so Spring knows this bean has stopped.
        callback.run();
    }

    @Override
    public void start() {
        setLogger(new StandardEventLogger(SERVICE_NAME, auditLogger));
        proServer.registerArmiService(SERVICE_NAME, this);
        this.isRunning = true;
    }

    @Override
    public void stop() {
        proServer.unregisterArmiService(SERVICE_NAME, this);
        this.isRunning = false;
    }

}
