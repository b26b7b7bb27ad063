/*
 * Maps one row of publishing_ixvovex with JPA field access, since the mapping annotations sit on
 * the fields; the accessors only read and write those fields and check nothing. The database
 * assigns id on insert, and there is no setter for it. The server package, client package and
 * owner are many-to-one links to other entities, kept as the foreign-key columns stored_id,
 * client_stored_id and user_enc. workFolder lives only in memory and starts as the empty string on
 * every instance, including one built when a row is loaded.
 */
package com.ixvovex.pro.data.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

/**
 * A published IXVOVEX version (the runtime that projects run on).
 */
@Entity
@Table(name = "publishing_ixvovex")
public class PROPublishingIxvovex {

    /**
     * Filled by the database on insert (IDENTITY). With no setter, an instance that has not been
     * persisted reads 0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private int id;

    @Column(name = "name")
    private String name;

    /**
     * Random UUID naming the version's folder.
     */
    @Column(name = "service_name")
    private String serviceName;

    @Column(name = "architecture")
    private String architecture;

    @Column(name = "description")
    private String description;

    /**
     * Encoded EntityAuthorizationList.
     */
    @Column(name = "authorization_enc")
    private String authorization;

    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    @Column(name = "date_publish")
    private String datePublish;

    /**
     * The stored server package; null until it is stored.
     */
    @ManyToOne
    @JoinColumn(name = "stored_id")
    private PROStorageObjectVersion objectVersion;

    /**
     * The stored client package.
     */
    @ManyToOne
    @JoinColumn(name = "client_stored_id")
    private PROStorageObjectVersion clientObjectVersion;

    /**
     * The class offers only a setter for this link and no getter.
     */
    @ManyToOne
    @JoinColumn(name = "user_enc")
    private PROAuthenticationUser owner;

    @Column(name = "runtime")
    private String runtime;

    /**
     * The initializer keeps a new instance from reading null before a client runtime is set. A row
     * whose column is NULL still loads as null, because field access overwrites the initial value.
     */
    @Column(name = "client_runtime")
    private String clientRuntime = "";

    /**
     * Folder used while publishing; not stored.
     */
    @Transient
    private String workFolder = "";

    /**
     * JPA uses this constructor when it builds instances from rows. Every field keeps its initial
     * value until it is set or loaded.
     */
    public PROPublishingIxvovex() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getArchitecture() {
        return architecture;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getDatePublish() {
        return datePublish;
    }

    public void setDatePublish(String datePublish) {
        this.datePublish = datePublish;
    }

    public PROStorageObjectVersion getObjectVersion() {
        return objectVersion;
    }

    /**
     * Only the reference changes. The mapping has no cascade, so the version must already be a
     * persisted entity when this row is flushed.
     */
    public void setObjectVersion(PROStorageObjectVersion objectVersion) {
        this.objectVersion = objectVersion;
    }

    public PROStorageObjectVersion getClientObjectVersion() {
        return clientObjectVersion;
    }

    /**
     * Follows the same rule as setObjectVersion: the client version must be persisted before this
     * row is flushed.
     */
    public void setClientObjectVersion(PROStorageObjectVersion clientObjectVersion) {
        this.clientObjectVersion = clientObjectVersion;
    }

    public void setOwner(PROAuthenticationUser owner) {
        this.owner = owner;
    }

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    public String getClientRuntime() {
        return clientRuntime;
    }

    public void setClientRuntime(String clientRuntime) {
        this.clientRuntime = clientRuntime;
    }

    public String getWorkFolder() {
        return workFolder;
    }

    /**
     * Changes only the in-memory value. Saving the entity does not store it, and a reloaded
     * instance starts again from the empty string.
     */
    public void setWorkFolder(String workFolder) {
        this.workFolder = workFolder;
    }
}
