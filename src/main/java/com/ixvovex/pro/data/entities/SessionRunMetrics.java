/*
 * One metrics row keyed by the pair (session run id, activity name). The key setters write
 * straight into the embedded key object, and duration and peak memory are plain columns set by the
 * caller.
 */
package com.ixvovex.pro.data.entities;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Latest reported duration and peak memory of one activity of a session run (shared table
 * co_tool.session_run_metrics).
 */
@Entity
@Table(name = "session_run_metrics", schema = "co_tool")
public class SessionRunMetrics {

    /**
     * Created with the entity so that setSessionRunId and setName can write into it without a null
     * check. Set both parts before persisting, because key equality compares both.
     */
    @EmbeddedId
    private SessionRunMetricsPK sessionRunMetricsPK = new SessionRunMetricsPK();

    @Column(name = "duration")
    private long duration;

    @Column(name = "peak_memory")
    private long peakMemory;

    public SessionRunMetrics() {
    }

    public void setSessionRunId(String sessionRunId) {
        sessionRunMetricsPK.setSessionRunId(sessionRunId);
    }

    public void setName(String name) {
        sessionRunMetricsPK.setName(name);
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPeakMemory(long peakMemory) {
        this.peakMemory = peakMemory;
    }
}
