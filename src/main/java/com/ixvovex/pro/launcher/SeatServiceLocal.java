/*
 * Applies the seat rules for any profile other than CLOUD. The connected list holds only clients
 * of the Client profile. An external seat is created for each connected client whose username
 * matches no stored seat id, keyed "username@hostName" and stamped with the client's logged-on
 * time.
 */
package com.ixvovex.pro.launcher;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.data.entities.PROSeat;
import com.ixvovex.pro.license.ConnectedClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Seat service implementation for Local profile
 */
@Component
@Profile("!CLOUD")
public class SeatServiceLocal extends SeatServiceAbstract {

    @Override
    protected List<ConnectedClient> getConnected() throws UserException, TimeOutException {
        // In local only see the connected clients for the Client profile
        return licenseServerService.getConnectedToClientProfile();
    }

    @Override
    protected void createExternalSeats(List<ConnectedClient> connected, List<PROSeat> allSeats) {
        // External seats were already deleted before this list was read, so only reserved and
        // claimed seat ids filter out clients here.
        List<String> seatIds = allSeats.stream().map(PROSeat::getId).collect(Collectors.toList());
        Map<String, Long> externalSeats = new HashMap<>();
        connected.stream().filter(client -> !seatIds.contains(client.getUsername()))
                .forEach(client -> {
                    String username = client.getUsername() + "@" + client.getHostName();
                    // Duplicate username and host pairs produce one seat. If user1 appears twice
                    // from hostA, one "user1@hostA" seat is created with the first client's time.
                    if (!externalSeats.containsKey(username)) {
                        externalSeats.put(username, client.getLoggedOnSince());
                    }
                });

        // Each map entry becomes one createExternalSeat call, with the key as username and the
        // value as request time.
        externalSeats.forEach(this::createExternalSeat);
    }
}
