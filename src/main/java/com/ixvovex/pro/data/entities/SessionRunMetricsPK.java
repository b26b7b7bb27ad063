/*
 * Composite key made of a session run id and an activity name. equals and hashCode both use the
 * same two fields, so two instances holding the same values stand for the same row.
 */
package com.ixvovex.pro.data.entities;

import java.io.Serializable;
import java.util.Objects;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

/**
 * Key of a session run metric: the run's session id and the activity name.
 */
@Embeddable
public class SessionRunMetricsPK implements Serializable {

    /**
     * JPA requires an embeddable id class to be Serializable.
     */
    private static final long serialVersionUID = 1L;

    @Column(name = "session_run_id")
    private String sessionRunId;

    @Column(name = "name")
    private String name;

    public SessionRunMetricsPK() {
    }

    public SessionRunMetricsPK(String sessionRunId, String name) {
        this.sessionRunId = sessionRunId;
        this.name = name;
    }

    public void setSessionRunId(String sessionRunId) {
        this.sessionRunId = sessionRunId;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Value equality over both fields. Objects.equals makes a null field equal only to another
     * null field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof check also returns false when o is null.
        if (!(o instanceof SessionRunMetricsPK)) {
            return false;
        }
        SessionRunMetricsPK other = (SessionRunMetricsPK) o;
        return Objects.equals(sessionRunId, other.sessionRunId) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal keys hash alike; for example, two
        // separate instances of ("s1", "solve") produce the same hash code.
        return Objects.hash(sessionRunId, name);
    }
}
