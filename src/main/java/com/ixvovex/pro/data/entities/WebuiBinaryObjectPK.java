/*
 * Composite key of a WebUI entry, made of the object key string and two int ids. equals and
 * hashCode use all three parts, and toString joins them with "/" for messages.
 */
package com.ixvovex.pro.data.entities;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

/**
 * Key of a WebUI key/value entry: the (lower-case) key within a project and user.
 */
@Embeddable
public class WebuiBinaryObjectPK implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field key maps to the object_key column. Nothing here lower-cases it, so callers must
     * pass the lower-case form.
     */
    @Column(name = "object_key")
    private String key;

    /**
     * Like userEnc, a primitive int that defaults to 0 until set.
     */
    @Column(name = "project_id")
    private int projectId;

    @Column(name = "user_enc")
    private int userEnc;

    public WebuiBinaryObjectPK() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public void setUserEnc(int userEnc) {
        this.userEnc = userEnc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WebuiBinaryObjectPK)) {
            return false;
        }
        WebuiBinaryObjectPK other = (WebuiBinaryObjectPK) o;
        // The key is compared null-safely, and the two ints are compared with ==.
        return Objects.equals(key, other.key) && projectId == other.projectId && userEnc == other.userEnc;
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, projectId, userEnc);
    }

    @Override
    public String toString() {
        // For example, key "layout", project 12 and user 7 give "layout/12/7"; a null key prints
        // as "null/12/7".
        return key + "/" + projectId + "/" + userEnc;
    }
}
