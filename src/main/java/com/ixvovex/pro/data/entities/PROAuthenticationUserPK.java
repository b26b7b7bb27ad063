package com.ixvovex.pro.data.entities;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

/**
 * Key of an authentication user: its encoding (userEnc), also used as the entity number in tickets.
 */
@Embeddable
public class PROAuthenticationUserPK implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "user_enc")
    private int userEnc;

    public PROAuthenticationUserPK() {
    }

    public PROAuthenticationUserPK(int userEnc) {
        this.userEnc = userEnc;
    }

    public int getUserEnc() {
        return userEnc;
    }

    /**
     * Compares userEnc only, so a new key built from the same number finds the same user.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof PROAuthenticationUserPK && ((PROAuthenticationUserPK) o).userEnc == userEnc);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userEnc);
    }

    /**
     * Used as the key in "not found" messages.
     */
    @Override
    public String toString() {
        // Prints the bare number, e.g. 12.
        return String.valueOf(userEnc);
    }
}
