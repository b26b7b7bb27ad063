package com.ixvovex.pro.data.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * A stored object (a labelled file with versions) in a bucket; objects at the root have no bucket
 * row.
 */
@Entity
@Table(name = "storage_objects")
public class PROStorageObject {

    @Id
    @Column(name = "id")
    private String id;

    @Column(name = "label")
    private String label;

    @ManyToOne
    @JoinColumn(name = "bucket_id")
    private PROStorageBucket bucket;

    @Column(name = "file_name")
    private String fileName;

    /**
     * Encoded EntityAuthorizationList.
     */
    @Column(name = "authorization_enc")
    private String authorization;

    @ManyToOne
    @JoinColumn(name = "user_enc")
    private PROAuthenticationUser owner;

    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    @Column(name = "date_created")
    private String dateCreated;

    public PROStorageObject() {
    }

    /**
     * The directory of the object: its bucket's directory followed by its label.
     */
    public String getWorkspacePath(String workspace, String separator) {
        // Example: bucket path "/ws/a/b" and label "x" give "/ws/a/b/x". For an object at the root
        // this gives "/ws/x".
        return getBucket().getWorkspacePath(workspace, separator) + separator + label;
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
     * For an object at the root, a bucket without id (the root).
     */
    public PROStorageBucket getBucket() {
        // Never null. For a root object it returns a new id-less bucket on each call, and changes
        // to that bucket are not kept.
        return bucket == null ? new PROStorageBucket() : bucket;
    }

    /**
     * The root (a bucket without id) is stored as no bucket.
     */
    public void setBucket(PROStorageBucket bucket) {
        // Stores the root as null, so bucket_id stays empty for root objects and never points at a
        // missing row.
        this.bucket = bucket == null || bucket.getId() == null ? null : bucket;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public void setOwner(PROAuthenticationUser owner) {
        this.owner = owner;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }
}
