/*
 * Maps one row of seats with field access. The id is chosen by the caller, since it has no
 * generated value. external is stored as the integer 0 or 1, set from a boolean and with no
 * getter. state is stored by ordinal, so its number depends on the order of the PROSeatState
 * constants.
 */
package com.ixvovex.pro.data.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A seat (one licensed WebUI slot) reserved or claimed by a user on a device.
 */
@Entity
@Table(name = "seats")
public class PROSeat {

    /**
     * Not generated: setId must give a value before the seat is persisted.
     */
    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "username")
    private String username;

    @Column(name = "environment")
    private String environment;

    @Column(name = "device_id")
    private String deviceId;

    /**
     * 1 for a seat taken outside this server, else 0; queries compare it with an integer.
     */
    @Column(name = "external")
    private int external;

    /**
     * Stored by ordinal.
     */
    @Column(name = "state")
    private PROSeatState state;

    /**
     * Epoch milliseconds of the reservation.
     */
    @Column(name = "request_time")
    private long requestTime;

    public PROSeat() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * true stores 1 and false stores 0, the integers that queries compare against.
     */
    public void setExternal(boolean external) {
        this.external = external ? 1 : 0;
    }

    public PROSeatState getState() {
        return state;
    }

    /**
     * The ordinal is what is written, so reordering the PROSeatState constants would change the
     * meaning of existing rows.
     */
    public void setState(PROSeatState state) {
        this.state = state;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    @Override
    public String toString() {
        // Prints external as the stored 0 or 1 and state by its constant name. deviceId is shown
        // here although the class has no getter for it.
        return "PROSeat[id=" + id + ", user=" + username + "@" + environment + ", device=" + deviceId + ", state=" + state
                + ", external=" + external + ", requestTime=" + requestTime + "]";
    }
}
