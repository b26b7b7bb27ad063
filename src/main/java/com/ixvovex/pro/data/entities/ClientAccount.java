/*
 * Maps one row of the co_tool.account table, naming its schema explicitly where the other entities
 * of this package use the default one. Callers can only read it: it has getters and a no-argument
 * constructor but no setters, so its values come only from rows the persistence provider loads.
 * Numeric limits and sizes are Integer wrappers that keep NULL columns as null. The disabled flag
 * is a primitive, and the customization settings are embedded columns of the same row.
 */
package com.ixvovex.pro.data.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A client account, shared by all tenants (co_tool.account). Its databaseSchema is the schema that
 * holds the account's own tables. On premises there is one account, named "ixvovex".
 * Null limits count as 0.
 */
@Entity
@Table(name = "account", schema = "co_tool")
public class ClientAccount {

    /**
     * The database assigns the id on insert (IDENTITY), so the id is null on an instance that was
     * never stored.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "dns_name")
    private String dnsName;

    @Column(name = "database_schema")
    private String databaseSchema;

    @Column(name = "s3_bucket_name")
    private String s3BucketName;

    @Column(name = "kms_id")
    private String kmsId;

    @Column(name = "region")
    private String region;

    /**
     * These limits are Integer rather than int so a NULL column stays visible as null. Unboxing
     * one of these getters' results into an int throws NullPointerException when the column is
     * NULL, so callers must test for null first.
     */
    @Column(name = "concurrent_users")
    private Integer concurrentUsers;

    @Column(name = "concurrent_solves")
    private Integer concurrentSolves;

    @Column(name = "concurrent_tasks_limit")
    private Integer concurrentTasksLimit;

    /**
     * Each session kind has a requested CPU and memory value here and a separate upper bound in
     * the *_max columns below. Nothing in this class checks that a value stays within its maximum.
     */
    @Column(name = "data_session_cpu")
    private Integer dataSessionCpu;

    @Column(name = "solver_session_cpu")
    private Integer solverSessionCpu;

    @Column(name = "data_session_memory")
    private Integer dataSessionMemory;

    @Column(name = "solver_session_memory")
    private Integer solverSessionMemory;

    @Column(name = "data_session_memory_max")
    private Integer dataSessionMemoryMax;

    @Column(name = "solver_session_memory_max")
    private Integer solverSessionMemoryMax;

    @Column(name = "data_session_cpu_max")
    private Integer dataSessionCpuMax;

    @Column(name = "solver_session_cpu_max")
    private Integer solverSessionCpuMax;

    @Column(name = "task_session_cpu_units")
    private Integer taskSessionCpuUnits;

    @Column(name = "task_session_memory")
    private Integer taskSessionMemory;

    @Column(name = "external_service_memory")
    private Integer externalServiceMemory;

    /**
     * Bitmask decoded by AccountCapabilities; never null.
     */
    @Column(name = "capabilities")
    private Integer capabilities;

    /**
     * The embedded profile's fields are read from the customization_profile and
     * can_edit_login_image columns of this same account row, not from a separate table.
     */
    @Embedded
    private CustomizationProfile customizationProfile;

    @Column(name = "solver_licenses")
    private String solverLicenses;

    @Column(name = "task_licenses")
    private String taskLicenses;

    /**
     * Primitive boolean, so a new instance reads as not disabled (false) until a row is loaded.
     */
    @Column(name = "disabled")
    private boolean disabled;

    /**
     * JPA needs this constructor to create the entity when it loads a row.
     */
    public ClientAccount() {
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDnsName() {
        return dnsName;
    }

    public String getDatabaseSchema() {
        return databaseSchema;
    }

    public String getS3BucketName() {
        return s3BucketName;
    }

    public String getKmsId() {
        return kmsId;
    }

    public String getRegion() {
        return region;
    }

    public Integer getConcurrentUsers() {
        return concurrentUsers;
    }

    public Integer getConcurrentSolves() {
        return concurrentSolves;
    }

    public Integer getConcurrentTasksLimit() {
        return concurrentTasksLimit;
    }

    public Integer getDataSessionCpu() {
        return dataSessionCpu;
    }

    public Integer getSolverSessionCpu() {
        return solverSessionCpu;
    }

    public Integer getDataSessionMemory() {
        return dataSessionMemory;
    }

    public Integer getSolverSessionMemory() {
        return solverSessionMemory;
    }

    public Integer getDataSessionMemoryMax() {
        return dataSessionMemoryMax;
    }

    public Integer getSolverSessionMemoryMax() {
        return solverSessionMemoryMax;
    }

    public Integer getDataSessionCpuMax() {
        return dataSessionCpuMax;
    }

    public Integer getSolverSessionCpuMax() {
        return solverSessionCpuMax;
    }

    public Integer getTaskSessionCpuUnits() {
        return taskSessionCpuUnits;
    }

    public Integer getTaskSessionMemory() {
        return taskSessionMemory;
    }

    public Integer getExternalServiceMemory() {
        return externalServiceMemory;
    }

    public Integer getCapabilities() {
        return capabilities;
    }

    public CustomizationProfile getCustomizationProfile() {
        return customizationProfile;
    }

    public String getSolverLicenses() {
        return solverLicenses;
    }

    public String getTaskLicenses() {
        return taskLicenses;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
