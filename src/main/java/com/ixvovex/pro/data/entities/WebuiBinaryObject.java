/*
 * A stored value for a key, where the key is the composite pk of object key, project and user. The
 * caller sets every field, including updatedAt, because nothing here fills any of them
 * automatically.
 */
package com.ixvovex.pro.data.entities;

import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * A value a WebUI app stored under a key. version is the client's serial number of the value, not
 * an optimistic lock.
 */
@Entity
@Table(name = "webui_binary_objects")
public class WebuiBinaryObject {

    /**
     * Not initialised here, so callers must call setPk before persisting or looking up by key.
     */
    @EmbeddedId
    private WebuiBinaryObjectPK pk;

    @Column(name = "version")
    private int version;

    /**
     * getDataValue and setDataValue hand over this same array reference, so changing the array
     * outside the entity changes the entity's data.
     */
    @Column(name = "data_value")
    private byte[] dataValue;

    @Column(name = "mime_type")
    private String mimeType;

    /**
     * Only ever written by the caller through setUpdatedAt and never read in this class; unlike
     * session_run.created_at, no annotation sets it on insert.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at")
    private Date updatedAt;

    public WebuiBinaryObject() {
    }

    public WebuiBinaryObjectPK getPk() {
        return pk;
    }

    public void setPk(WebuiBinaryObjectPK pk) {
        this.pk = pk;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public byte[] getDataValue() {
        return dataValue;
    }

    public void setDataValue(byte[] dataValue) {
        this.dataValue = dataValue;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
