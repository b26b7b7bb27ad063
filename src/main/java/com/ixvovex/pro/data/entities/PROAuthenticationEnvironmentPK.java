/*
 * Wraps the int id of an environment as a serializable embedded key. Two keys are equal exactly
 * when their ids are equal, and the hash and text form come from that id alone.
 */
package com.ixvovex.pro.data.entities;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

/**
 * Key of an authentication environment; users refer to it through their env column.
 */
@Embeddable
public class PROAuthenticationEnvironmentPK implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "id")
    private int id;

    public PROAuthenticationEnvironmentPK() {
    }

    public PROAuthenticationEnvironmentPK(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof PROAuthenticationEnvironmentPK && ((PROAuthenticationEnvironmentPK) o).id == id);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode boxes the int, so the hash is the id itself; for example, 7 hashes to
        // 7.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
