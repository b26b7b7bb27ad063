/*
 * JPA entity for session_name_mappings that pairs a session id with a session name. The caller
 * assigns the session id, which is the primary key and is not generated.
 */
package com.ixvovex.pro.data.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * Maps a PRO session id to the name the session manager gave the session.
 */
@Entity
@Table(name = "session_name_mappings")
public class SessionNameMapping {

    /**
     * Set only through the two-argument constructor and never through a setter, so renaming a
     * session changes sessionName and leaves the key alone.
     */
    @Id
    @Column(name = "session_id")
    private String sessionId;

    @Column(name = "session_name")
    private String sessionName;

    public SessionNameMapping() {
    }

    public SessionNameMapping(String sessionId, String sessionName) {
        this.sessionId = sessionId;
        this.sessionName = sessionName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }
}
