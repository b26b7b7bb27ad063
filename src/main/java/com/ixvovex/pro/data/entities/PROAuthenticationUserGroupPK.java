/*
 * Serializable composite key of a membership row, made of a user encoding and a group encoding.
 * Equality and hash use both numbers, so the same user in two groups gives two distinct keys.
 */
package com.ixvovex.pro.data.entities;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

/**
 * Key of a group membership: the user's and the group's encodings.
 */
@Embeddable
public class PROAuthenticationUserGroupPK implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "user_enc")
    private int usr;

    @Column(name = "grp_enc")
    private int grp;

    public PROAuthenticationUserGroupPK() {
    }

    public PROAuthenticationUserGroupPK(int usr, int grp) {
        this.usr = usr;
        this.grp = grp;
    }

    public int getUsr() {
        return usr;
    }

    public int getGrp() {
        return grp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PROAuthenticationUserGroupPK)) {
            return false;
        }
        PROAuthenticationUserGroupPK other = (PROAuthenticationUserGroupPK) o;
        return usr == other.usr && grp == other.grp;
    }

    @Override
    public int hashCode() {
        // Objects.hash combines the two values in order: usr 3 with grp 5 gives 31 * (31 + 3) + 5
        // = 1059, while usr 5 with grp 3 gives 1119.
        return Objects.hash(usr, grp);
    }

    @Override
    public String toString() {
        // The text form is the user, a slash, then the group, for example "3/5".
        return usr + "/" + grp;
    }
}
