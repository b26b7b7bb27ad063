/*
 * Maps one row of publishing_models with field access. Name and version come only from the
 * PROProject constructor, and neither has a setter. The attributes are kept as a single encoded
 * string: setAttributeList encodes a list into it, and getAttributeList decodes a fresh
 * KeyValuePairList from it on each call. Tags live in a separate table keyed by the project id.
 * The app type starts as STANDARD and can only be switched to WEBUI. The six resource limits have
 * getters only, so their values come from loaded rows.
 */
package com.ixvovex.pro.data.entities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.server.KeyValuePair;
import com.ixvovex.pro.common.KeyValuePairList;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * A published project (app) version. Resource limits of 0 mean "use the account default".
 */
@Entity
@Table(name = "publishing_models")
public class PROPublishingProject {

    /**
     * Kind of app a project is.
     */
    public enum AppType {
        /**
         * Stored by name in app_type, so the constants may be reordered freely. Renaming one makes
         * existing rows with the old name fail to load.
         */
        STANDARD,
        WEBUI;

        public boolean isWebUi() {
            return this == WEBUI;
        }
    }

    /**
     * Assigned by the database on insert and without a setter, so it reads 0 until the entity has
     * been persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private int id;

    @Column(name = "name")
    private String name;

    @Column(name = "version")
    private String version;

    @Column(name = "description")
    private String description;

    /**
     * Attributes encoded by KeyValuePairList.toString.
     */
    @Column(name = "attributes")
    private String attributes;

    /**
     * Encoded EntityAuthorizationList.
     */
    @Column(name = "authorization_enc")
    private String authorization;

    /**
     * The stored project package.
     */
    @ManyToOne
    @JoinColumn(name = "stored_id")
    private PROStorageObjectVersion objectVersion;

    /**
     * A many-to-one link, so several project versions may point at the same runtime row.
     */
    @ManyToOne
    @JoinColumn(name = "ixvovex_version_id")
    private PROPublishingIxvovex ixvovexVersion;

    @ManyToOne
    @JoinColumn(name = "category_id")
    private ProjectCategory category;

    @ManyToOne
    @JoinColumn(name = "user_enc")
    private PROAuthenticationUser owner;

    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    @Column(name = "date_publish")
    private String datePublish;

    /**
     * Stored one row per tag in publishing_model_tags, joined on model_id. Being a Set, a tag
     * given twice is kept once.
     */
    @ElementCollection
    @CollectionTable(name = "publishing_model_tags", joinColumns = @JoinColumn(name = "model_id"))
    @Column(name = "tag")
    private Set<String> tags = new HashSet<>();

    /**
     * New instances start as STANDARD. markAsWebUi is the only way this class changes the value.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "app_type")
    private AppType appType = AppType.STANDARD;

    /**
     * None of the six limit fields has a setter; they are filled only when a row is loaded, so on
     * a new instance each one reads 0.
     */
    @Column(name = "data_memory")
    private int dataMemory;

    @Column(name = "data_soft_cpu")
    private int dataSoftCPU;

    @Column(name = "data_hard_cpu")
    private int dataHardCPU;

    @Column(name = "solve_memory")
    private int solveMemory;

    @Column(name = "solve_soft_cpu")
    private int solveSoftCPU;

    @Column(name = "solve_hard_cpu")
    private int solveHardCPU;

    public PROPublishingProject() {
    }

    /**
     * Copies only name and version. A null project throws NullPointerException. Description,
     * attributes, links and owner stay null until they are set.
     */
    public PROPublishingProject(PROProject project) {
        this.name = project.name;
        this.version = project.version;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAttributes() {
        return attributes;
    }

    /**
     * A view of the attributes for looking up single values.
     */
    public KeyValuePairList getAttributeList() {
        // The String field is decoded on each call, so editing the returned list never changes the
        // stored attributes. Use setAttributeList to change them.
        return new KeyValuePairList(attributes);
    }

    public void setAttributeList(List<KeyValuePair> attributeList) {
        // Replaces all previous attributes with the encoding of the given list.
        this.attributes = KeyValuePairList.toString(attributeList);
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public PROStorageObjectVersion getObjectVersion() {
        return objectVersion;
    }

    public void setObjectVersion(PROStorageObjectVersion objectVersion) {
        this.objectVersion = objectVersion;
    }

    public PROPublishingIxvovex getIxvovexVersion() {
        return ixvovexVersion;
    }

    public void setIxvovexVersion(PROPublishingIxvovex ixvovexVersion) {
        this.ixvovexVersion = ixvovexVersion;
    }

    public ProjectCategory getCategory() {
        return category;
    }

    public void setCategory(ProjectCategory category) {
        this.category = category;
    }

    public void setOwner(PROAuthenticationUser owner) {
        this.owner = owner;
    }

    public String getDatePublish() {
        return datePublish;
    }

    public void setDatePublish(String datePublish) {
        this.datePublish = datePublish;
    }

    /**
     * Returns the live collection, not a copy, so adding to or removing from it changes the tags
     * the entity holds.
     */
    public Set<String> getTags() {
        return tags;
    }

    /**
     * Replaces the tags by a copy of the given ones.
     */
    public void setTags(Set<String> tags) {
        // The copy is taken before clearing. Passing in the set returned by getTags, which is this
        // same collection, would otherwise empty it before addAll. A null argument leaves no tags.
        Set<String> copy = tags == null ? new HashSet<>() : new HashSet<>(tags);
        // The collection is changed in place rather than replaced, so the persistence provider
        // keeps tracking the same collection instance.
        this.tags.clear();
        this.tags.addAll(copy);
    }

    public AppType getAppType() {
        return appType;
    }

    /**
     * Nothing in this class sets the type back to STANDARD.
     */
    public void markAsWebUi() {
        this.appType = AppType.WEBUI;
    }

    public int getDataMemory() {
        return dataMemory;
    }

    public int getDataSoftCPU() {
        return dataSoftCPU;
    }

    public int getDataHardCPU() {
        return dataHardCPU;
    }

    public int getSolveMemory() {
        return solveMemory;
    }

    public int getSolveSoftCPU() {
        return solveSoftCPU;
    }

    public int getSolveHardCPU() {
        return solveHardCPU;
    }
}
