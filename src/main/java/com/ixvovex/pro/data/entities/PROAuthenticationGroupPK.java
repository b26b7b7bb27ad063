/*
 * Wraps a group's int encoding as a serializable embedded key whose equality, hash and text form
 * depend only on grpEnc.
 */
package com.ixvovex.pro.data.entities;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

/**
 * Key of an authentication group: its encoding (grpEnc), the number carried in ticket groups.
 */
@Embeddable
public class PROAuthenticationGroupPK implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "grp_enc")
    private int grpEnc;

    public PROAuthenticationGroupPK() {
    }

    public PROAuthenticationGroupPK(int grpEnc) {
        this.grpEnc = grpEnc;
    }

    public int getGrpEnc() {
        return grpEnc;
    }

    @Override
    public boolean equals(Object o) {
        // A subclass instance with the same grpEnc also counts as equal, since the test uses
        // instanceof rather than comparing classes.
        return this == o || (o instanceof PROAuthenticationGroupPK && ((PROAuthenticationGroupPK) o).grpEnc == grpEnc);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(grpEnc);
    }

    @Override
    public String toString() {
        // Prints the bare number; for example, grpEnc 12 gives "12".
        return String.valueOf(grpEnc);
    }
}
