package com.ixvovex.pro.data.entities;

import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Membership of a user in a group; the row is the key.
 */
@Entity
@Table(name = "authentication_user_groups")
public class PROAuthenticationUserGroup {

    /**
     * The key is the whole row. To change a membership, delete the row and insert a new one, since
     * a key must not change.
     */
    @EmbeddedId
    private PROAuthenticationUserGroupPK id;

    public PROAuthenticationUserGroup() {
    }

    public PROAuthenticationUserGroup(PROAuthenticationUserGroupPK id) {
        this.id = id;
    }

    public PROAuthenticationUserGroupPK getId() {
        return id;
    }
}
