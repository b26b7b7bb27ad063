/*
 * Read-only view of co_tool.session_resource rows: there are getters but no setters, and the id
 * comes from the database identity column on insert. The parent field references the same table,
 * so a resource can point to another resource through parent_id.
 */
package com.ixvovex.pro.data.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * A session resource of an account (shared table co_tool.session_resource). Resources with a
 * parent are worker (license) profiles; profile is "&lt;license server uri&gt;,&lt;profile&gt;".
 */
@Entity
@Table(name = "session_resource", schema = "co_tool")
public class SessionResource {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "account_id")
    private Long accountId;

    @Column(name = "name")
    private String name;

    @Column(name = "profile")
    private String profile;

    /**
     * A primitive int, so a newly constructed instance has capacity 0.
     */
    @Column(name = "capacity")
    private int capacity;

    @ManyToOne
    @JoinColumn(name = "parent_id")
    private SessionResource parent;

    public SessionResource() {
    }

    public Long getId() {
        return id;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public String getProfile() {
        return profile;
    }

    public int getCapacity() {
        return capacity;
    }

    public SessionResource getParent() {
        return parent;
    }
}
