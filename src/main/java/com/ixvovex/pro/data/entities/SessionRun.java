/*
 * Entity for co_tool.session_run that is mostly written. The caller sets the session id and the
 * run's metadata through the setters and then persists it. Hibernate sets createdAt at insert
 * time. Only the session id, app and createdAt can be read back through getters.
 */
package com.ixvovex.pro.data.entities;

import java.util.Date;

import org.hibernate.annotations.CreationTimestamp;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * One metered session run of an account (shared table co_tool.session_run), keyed on the session
 * id.
 */
@Entity
@Table(name = "session_run", schema = "co_tool")
public class SessionRun {

    /**
     * The id column holds the session id, which the caller sets through setSessionId before
     * persisting; no generator is declared.
     */
    @Id
    @Column(name = "id")
    private String sessionId;

    /**
     * The field is named clientAccountId but maps to the account_id column.
     */
    @Column(name = "account_id")
    private Long clientAccountId;

    @Column(name = "env")
    private String env;

    @Column(name = "username")
    private String username;

    @Column(name = "app")
    private String app;

    @Column(name = "app_version")
    private String appVersion;

    /**
     * "data", "solver", "winui", "rest", ...
     */
    @Column(name = "session_type")
    private String sessionType;

    /**
     * A primitive long, so it is 0 unless setMemoryLimit is called.
     */
    @Column(name = "memory_limit")
    private long memoryLimit;

    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", updatable = false)
    private Date createdAt;

    public SessionRun() {
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setClientAccountId(Long clientAccountId) {
        this.clientAccountId = clientAccountId;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

    public void setMemoryLimit(long memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    public Date getCreatedAt() {
        return createdAt;
    }
}
