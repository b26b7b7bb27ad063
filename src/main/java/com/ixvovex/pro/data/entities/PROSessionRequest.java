/*
 * Maps one row of session_requests: who runs which project version, its state, timing, queues and
 * scheduling priority. The id is supplied by the caller through the one-argument constructor. That
 * constructor also marks the request queued and stamps its created, submit and start times with
 * the same moment. The state is kept as an int and converted through IxvovexSessionState by
 * getSessionState and setSessionState. setPriorityIfApplicable can only lower the priority. The
 * details row is the owning side of the one-to-one link, so it is written through
 * PROSessionRequestInfo rather than here.
 */
package com.ixvovex.pro.data.entities;

import java.text.SimpleDateFormat;
import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

/**
 * A session request: a run of a project version for a user. status holds an IxvovexSessionState
 * ordinal; the times are "yyyy-MM-dd HH:mm:ss" strings and the durations seconds.
 */
@Entity
@Table(name = "session_requests")
public class PROSessionRequest {

    /**
     * A new SimpleDateFormat is built from this pattern for each use, because that class holds
     * mutable state and must not be shared between threads. It formats in the JVM's default time
     * zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Not generated; the one-argument constructor sets it. The PROSessionRequestInfo row with the
     * same id holds this request's details.
     */
    @Id
    @Column(name = "id")
    private String id;

    @ManyToOne
    @JoinColumn(name = "user_enc")
    private PROAuthenticationUser owner;

    /**
     * Project name.
     */
    @Column(name = "model")
    private String project;

    @Column(name = "model_version")
    private String projectVersion;

    /**
     * Encoded EntityAuthorizationList.
     */
    @Column(name = "authorization_enc")
    private String authorization;

    /**
     * Holds the ordinal of IxvovexSessionState. Reordering that enum's constants changes what
     * stored numbers mean.
     */
    @Column(name = "status")
    private int status;

    @Column(name = "date_created")
    private String dateCreated;

    @Column(name = "submit_time")
    private String submitTime;

    @Column(name = "start_time")
    private String startTime;

    @Column(name = "queue_time")
    private int queueTime;

    @Column(name = "run_time")
    private int runTime;

    @ManyToOne
    @JoinColumn(name = "client_queue")
    private PROMessagingQueue clientQueue;

    @ManyToOne
    @JoinColumn(name = "worker_queue")
    private PROMessagingQueue workerQueue;

    /**
     * 1 when the session closes itself when its client goes away, else 0.
     */
    @Column(name = "auto_close")
    private int autoClose;

    /**
     * Name of the worker (license) profile the session runs with.
     */
    @Column(name = "license_name")
    private String licenseName;

    /**
     * Lower values run earlier.
     */
    @Column(name = "priority")
    private int priority;

    /**
     * Stored apart from priority; setPriorityIfApplicable neither reads nor changes it.
     */
    @Column(name = "priority_adjustment")
    private int priorityAdjustment;

    /**
     * Earliest start; the epoch (or null) means now.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "scheduled_at")
    private Date scheduledAt;

    /**
     * The inverse side of the link, whose join column belongs to PROSessionRequestInfo. Setting
     * this field writes nothing to the database.
     */
    @OneToOne(mappedBy = "sessionRequest")
    private PROSessionRequestInfo sessionRequestInfo;

    public PROSessionRequest() {
    }

    /**
     * A new queued request, created and submitted now.
     */
    public PROSessionRequest(String id) {
        this.id = id;
        // Every request made through this constructor starts queued.
        this.status = IxvovexSessionState.AS_QUEUED.ordinal();
        // The time is formatted once and reused, so the created, submit and start fields all hold
        // the identical string, such as one ending in 14:05:09.
        String now = new SimpleDateFormat(DATE_FORMAT).format(new Date());
        this.dateCreated = now;
        this.submitTime = now;
        this.startTime = now;
    }

    public IxvovexSessionState getSessionState() {
        // Converts the stored ordinal back through values(). A status outside 0 to values().length
        // - 1 throws ArrayIndexOutOfBoundsException. A no-arg instance has status 0, which is the
        // first constant.
        return IxvovexSessionState.values()[status];
    }

    /**
     * Takes the rule's priority when the rule applies to this request's project and version and
     * its priority is lower (better) than the current one.
     *
     * @return true when the priority changed
     */
    public boolean setPriorityIfApplicable(PROPriorityRule rule) {
        // Example: with priority 5 and a matching rule of 3, priority becomes 3 and true is
        // returned. A rule of 7, or one whose app does not match, leaves 5 and returns false.
        // Because priority only falls here, applying several rules in any order ends at the lowest
        // matching value. A new request stays at 0 until setPriority is called, so only rules
        // below 0 would apply.
        if (rule.appMatches(project, projectVersion) && rule.getPriority() < priority) {
            priority = rule.getPriority();
            return true;
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public PROAuthenticationUser getOwner() {
        return owner;
    }

    public void setOwner(PROAuthenticationUser owner) {
        this.owner = owner;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getProjectVersion() {
        return projectVersion;
    }

    public void setProjectVersion(String projectVersion) {
        this.projectVersion = projectVersion;
    }

    public void setSessionState(IxvovexSessionState state) {
        // Stores the ordinal; a null state throws NullPointerException.
        this.status = state.ordinal();
    }

    public String getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(String submitTime) {
        this.submitTime = submitTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setQueueTime(int queueTime) {
        this.queueTime = queueTime;
    }

    public void setRunTime(int runTime) {
        this.runTime = runTime;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public PROMessagingQueue getClientQueue() {
        return clientQueue;
    }

    public void setClientQueue(PROMessagingQueue clientQueue) {
        this.clientQueue = clientQueue;
    }

    public PROMessagingQueue getWorkerQueue() {
        return workerQueue;
    }

    public void setWorkerQueue(PROMessagingQueue workerQueue) {
        this.workerQueue = workerQueue;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriorityAdjustment() {
        return priorityAdjustment;
    }

    public void setPriorityAdjustment(int priorityAdjustment) {
        this.priorityAdjustment = priorityAdjustment;
    }

    public Date getScheduledAt() {
        return scheduledAt;
    }

    public void setScheduledAt(Date scheduledAt) {
        this.scheduledAt = scheduledAt;
    }

    public PROSessionRequestInfo getSessionRequestInfo() {
        return sessionRequestInfo;
    }

    public void setSessionRequestInfo(PROSessionRequestInfo sessionRequestInfo) {
        this.sessionRequestInfo = sessionRequestInfo;
    }

    @Override
    public String toString() {
        // Shows the raw status ordinal, not the state name.
        return "PROSessionRequest[id=" + id + ", project=" + project + "/" + projectVersion + ", status=" + status + ", priority="
                + priority + "]";
    }
}
