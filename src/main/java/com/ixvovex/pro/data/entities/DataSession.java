/*
 * Records one data session per row of data_sessions, linking a user and a project to a device id,
 * host, port and seat id. The provider generates the id when the row is first persisted. The
 * caller sets every other value, createdAt included, through the setters before saving.
 */
package com.ixvovex.pro.data.entities;

import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * A running data session (WebUI app) of a user on a seat. dataSessionHash is the session id the
 * session manager knows it by, and is unique.
 */
@Entity
@Table(name = "data_sessions")
public class DataSession {

    /**
     * With GenerationType.UUID the provider fills in a random UUID string at persist time, so
     * getId returns null on a new instance until it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @Column(name = "id")
    private String id;

    /**
     * The unique constraint makes a second row with the same hash fail on insert or flush, so a
     * lookup by hash returns at most one row.
     */
    @Column(name = "data_session_hash", unique = true)
    private String dataSessionHash;

    @ManyToOne
    @JoinColumn(name = "user_enc")
    private PROAuthenticationUser user;

    @ManyToOne
    @JoinColumn(name = "project_id")
    private PROPublishingProject project;

    @Column(name = "device_id")
    private String deviceId;

    @Column(name = "host")
    private String host;

    /**
     * Primitive int, so a port that was never set is stored as 0.
     */
    @Column(name = "port")
    private int port;

    @Column(name = "seat_id")
    private String seatId;

    /**
     * This value is not filled in automatically; a row saved without calling setCreatedAt gets
     * NULL here.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at")
    private Date createdAt;

    public DataSession() {
    }

    public String getId() {
        return id;
    }

    public String getDataSessionHash() {
        return dataSessionHash;
    }

    public void setDataSessionHash(String dataSessionHash) {
        this.dataSessionHash = dataSessionHash;
    }

    public PROAuthenticationUser getUser() {
        return user;
    }

    public void setUser(PROAuthenticationUser user) {
        this.user = user;
    }

    public PROPublishingProject getProject() {
        return project;
    }

    public void setProject(PROPublishingProject project) {
        this.project = project;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getSeatId() {
        return seatId;
    }

    public void setSeatId(String seatId) {
        this.seatId = seatId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
