/*
 * Maps one row of session_request_info, which holds a request's details under the same id as the
 * request. The id column also serves as the join column to session_requests. That relationship is
 * read-only (not insertable or updatable), so the stored link follows id alone. The three version
 * fields hold storage version ids as plain strings, not mapped relationships. The remaining fields
 * record the client reference, description, procedure, timeout, error message and code, and a
 * status.
 */
package com.ixvovex.pro.data.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

/**
 * Details of a session request, sharing its id. The three *Version fields are ids of storage
 * object versions.
 */
@Entity
@Table(name = "session_request_info")
public class PROSessionRequestInfo {

    /**
     * Not generated: setId must give the request's id for the row to line up with its request.
     */
    @Id
    @Column(name = "id")
    private String id;

    /**
     * The request with the same id; the link is the id itself.
     */
    @OneToOne
    @JoinColumn(name = "id", insertable = false, updatable = false)
    private PROSessionRequest sessionRequest;

    @Column(name = "client_reference")
    private String clientReference;

    @Column(name = "description")
    private String description;

    @Column(name = "procedure_name")
    private String procedureName;

    /**
     * Seconds.
     */
    @Column(name = "timeout")
    private int timeOut;

    /**
     * A plain string rather than a relationship, so loading this entity does not load the storage
     * version.
     */
    @Column(name = "input_data_version")
    private String inputDataVersion;

    @Column(name = "output_data_version")
    private String outputDataVersion;

    @Column(name = "log_file_version")
    private String logFileVersion;

    @Column(name = "error_message")
    private String errorMessage;

    @Column(name = "error_code")
    private int errorCode;

    /**
     * Kept apart from the request's own status column; nothing in this class relates the two.
     */
    @Column(name = "status")
    private int status;

    public PROSessionRequestInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Only sets the in-memory reference. Because the join column is read-only, the stored link
     * follows id, so also call setId with the request's id to keep the two in step.
     */
    public void setSessionRequest(PROSessionRequest sessionRequest) {
        this.sessionRequest = sessionRequest;
    }

    public String getDescription() {
        return description;
    }

    public String getInputDataVersion() {
        return inputDataVersion;
    }

    public String getOutputDataVersion() {
        return outputDataVersion;
    }

    public String getLogFileVersion() {
        return logFileVersion;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getClientReference() {
        return clientReference;
    }

    public void setClientReference(String clientReference) {
        this.clientReference = clientReference;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProcedureName() {
        return procedureName;
    }

    public void setProcedureName(String procedureName) {
        this.procedureName = procedureName;
    }

    public int getTimeOut() {
        return timeOut;
    }

    /**
     * Takes seconds, like the field.
     */
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setInputDataVersion(String inputDataVersion) {
        this.inputDataVersion = inputDataVersion;
    }

    public void setOutputDataVersion(String outputDataVersion) {
        this.outputDataVersion = outputDataVersion;
    }

    public void setLogFileVersion(String logFileVersion) {
        this.logFileVersion = logFileVersion;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getStatus() {
        return status;
    }

    /**
     * An unchecked int; this class attaches no enum to it.
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
