/*
 * Entity linking a leased solver session, identified by its own session id, to the data session it
 * serves. Several leases can point at one data session through data_session_id.
 */
package com.ixvovex.pro.data.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * A solver session leased for a data session; the id is the lease's session id.
 */
@Entity
@Table(name = "solver_leases")
public class SolverLease {

    /**
     * Assigned by the caller through setId; no generator is declared.
     */
    @Id
    @Column(name = "id")
    private String id;

    @ManyToOne
    @JoinColumn(name = "data_session_id")
    private DataSession dataSession;

    public SolverLease() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public DataSession getDataSession() {
        return dataSession;
    }

    public void setDataSession(DataSession dataSession) {
        this.dataSession = dataSession;
    }
}
