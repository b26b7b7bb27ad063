package com.ixvovex.pro.data.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * One stored version (file) of a storage object; the file is named after the version id.
 */
@Entity
@Table(name = "storage_object_versions")
public class PROStorageObjectVersion {

    /**
     * Also the file name on disk, in both path layouts.
     */
    @Id
    @Column(name = "id")
    private String id;

    @ManyToOne
    @JoinColumn(name = "object_id")
    private PROStorageObject object;

    @ManyToOne
    @JoinColumn(name = "user_enc")
    private PROAuthenticationUser owner;

    /**
     * Bytes; negative when not known (yet).
     */
    @Column(name = "size")
    private long size;

    /**
     * "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    @Column(name = "date_created")
    private String dateCreated;

    public PROStorageObjectVersion() {
    }

    /**
     * Old layout: the version file next to the object directory, in the bucket directory.
     */
    public String getWorkspacePath(String workspace, String separator) {
        // Example: bucket path "/ws/a", version id "v1" gives "/ws/a/v1". Requires object to be
        // set.
        return object.getBucket().getWorkspacePath(workspace, separator) + separator + id;
    }

    /**
     * Current layout: the version file inside the object directory.
     */
    public String getWorkspacePathWithSubFolder(String workspace, String separator) {
        // Example: object path "/ws/a/x", version id "v1" gives "/ws/a/x/v1". Requires object to
        // be set.
        return object.getWorkspacePath(workspace, separator) + separator + id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public PROStorageObject getObject() {
        return object;
    }

    public void setObject(PROStorageObject object) {
        this.object = object;
    }

    public void setOwner(PROAuthenticationUser owner) {
        this.owner = owner;
    }

    public long getSize() {
        return size;
    }

    /**
     * Use a negative value while the byte count is not known.
     */
    public void setSize(long size) {
        this.size = size;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }
}
