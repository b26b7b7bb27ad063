package com.ixvovex.pro.data.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * A storage bucket (a folder). Top-level buckets have no parent. A bucket without an id (new
 * PROStorageBucket()) stands for the root, which has no row.
 */
@Entity
@Table(name = "storage_buckets")
public class PROStorageBucket {

    /**
     * Not generated; a bucket with a null id is treated everywhere here as the root.
     */
    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "label")
    private String label;

    @ManyToOne
    @JoinColumn(name = "parent_id")
    private PROStorageBucket parent;

    /**
     * Encoded EntityAuthorizationList.
     */
    @Column(name = "authorization_enc")
    private String authorization;

    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    @Column(name = "date_created")
    private String dateCreated;

    /**
     * userEnc of the owner.
     */
    @Column(name = "owner_id")
    private int ownerId;

    public PROStorageBucket() {
    }

    /**
     * The directory of the bucket: the workspace followed by the labels from the top-level bucket
     * down to this one.
     */
    public String getWorkspacePath(String workspace, String separator) {
        StringBuilder path = new StringBuilder();
        // Walks from this bucket up to the top, inserting each label at the front so the path
        // reads top-down. The walk stops at a null parent or at an id-less root, so the root adds
        // nothing. Example: workspace "/ws", separator "/", top bucket "a" with child "b" gives
        // "/ws/a/b"; the root alone gives "/ws".
        for (PROStorageBucket bucket = this; bucket != null && bucket.id != null; bucket = bucket.parent) {
            path.insert(0, separator + bucket.label);
        }
        return workspace + path;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Null for a top-level bucket.
     */
    public PROStorageBucket getParent() {
        return parent;
    }

    /**
     * The root (a bucket without id) is stored as no parent.
     */
    public void setParent(PROStorageBucket parent) {
        // Stores the root as null, so parent_id never points at a row that does not exist.
        this.parent = parent == null || parent.getId() == null ? null : parent;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public String toString() {
        // "root" for the id-less root bucket.
        return id == null ? "root" : id;
    }
}
