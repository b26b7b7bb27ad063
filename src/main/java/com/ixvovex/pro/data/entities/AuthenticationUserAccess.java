package com.ixvovex.pro.data.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Access record of a user, one per user, keyed on the user's encoding.
 */
@Entity
@Table(name = "authentication_user_access")
public class AuthenticationUserAccess {

    /**
     * The user's encoding is the key, so a user can have at most one access row.
     */
    @Id
    @Column(name = "user_enc")
    private int userEnc;

    public AuthenticationUserAccess() {
    }

    public int getUserEnc() {
        return userEnc;
    }

    public void setUserEnc(int userEnc) {
        this.userEnc = userEnc;
    }
}
