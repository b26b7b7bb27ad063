package com.ixvovex.pro.data.entities;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A user group of an environment. A negative maxUsers means no limit on members.
 */
@Entity
@Table(name = "authentication_groups")
public class PROAuthenticationGroup {

    /**
     * Not generated, so setPk must be called before a new group is saved.
     */
    @EmbeddedId
    private PROAuthenticationGroupPK pk;

    /**
     * Read-only view of the key column, so queries can say "id = :id" with a plain int.
     */
    @Column(name = "grp_enc", insertable = false, updatable = false)
    private Integer id;

    /**
     * Id of the group's environment (authentication_environments.id).
     */
    @Column(name = "env")
    private int env;

    @Column(name = "usrgroup")
    private String usrgroup;

    /**
     * Starts at -1, so a new group has no member limit until setMaxUsers is called.
     */
    @Column(name = "max_users")
    private int maxUsers = -1;

    public PROAuthenticationGroup() {
    }

    public PROAuthenticationGroupPK getPk() {
        return pk;
    }

    /**
     * The read-only id field is not updated from pk in memory; only a load from the database fills
     * it.
     */
    public void setPk(PROAuthenticationGroupPK pk) {
        this.pk = pk;
    }

    public int getEnv() {
        return env;
    }

    public void setEnv(int env) {
        this.env = env;
    }

    public String getUsrgroup() {
        return usrgroup;
    }

    public void setUsrgroup(String usrgroup) {
        this.usrgroup = usrgroup;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }
}
