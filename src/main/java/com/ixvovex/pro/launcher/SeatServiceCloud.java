package com.ixvovex.pro.launcher;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.data.entities.PROSeat;
import com.ixvovex.pro.license.ConnectedClient;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Seat service implementation for Cloud profile
 */
@Component
@Profile("CLOUD")
public class SeatServiceCloud extends SeatServiceAbstract {

    /**
     * Every connected client counts, so every seat whose user is connected stays valid.
     */
    @Override
    protected List<ConnectedClient> getConnected() throws UserException, TimeOutException {
        // In Cloud see all the connected clients
        return licenseServerService.getAllConnected();
    }

    @Override
    protected void createExternalSeats(List<ConnectedClient> connected, List<PROSeat> allSeats) {
        // No external seats are possible in Cloud
    }
}
