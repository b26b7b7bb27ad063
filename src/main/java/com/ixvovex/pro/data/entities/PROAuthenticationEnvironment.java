/*
 * Maps one row of authentication_environments with plain getters and setters. Its key is an
 * embedded PROAuthenticationEnvironmentPK that the caller supplies, because nothing here generates
 * it. The authorization column is kept as the encoded string and is not decoded in this class.
 */
package com.ixvovex.pro.data.entities;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * An authentication environment (a user directory), optionally linked to a domain or a SAML
 * identity provider.
 */
@Entity
@Table(name = "authentication_environments")
public class PROAuthenticationEnvironment {

    /**
     * There is no generation strategy, so setPk must be called with a key before the entity is
     * persisted; otherwise the provider has no id to insert.
     */
    @EmbeddedId
    private PROAuthenticationEnvironmentPK pk;

    @Column(name = "environment")
    private String environment;

    @Column(name = "description")
    private String description;

    /**
     * Encoded EntityAuthorizationList.
     */
    @Column(name = "authorization_enc")
    private String authorization;

    /**
     * The two link fields are independent, nullable strings; the class neither requires one of
     * them nor forbids setting both.
     */
    @Column(name = "linked_domain")
    private String linkedDomain;

    @Column(name = "saml_metadata_url")
    private String samlMetadataUrl;

    /**
     * Named like this because a bulk update refers to it as isDefault.
     */
    @Column(name = "is_default")
    private boolean isDefault;

    public PROAuthenticationEnvironment() {
    }

    public PROAuthenticationEnvironmentPK getPk() {
        return pk;
    }

    public void setPk(PROAuthenticationEnvironmentPK pk) {
        this.pk = pk;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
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

    public String getLinkedDomain() {
        return linkedDomain;
    }

    public void setLinkedDomain(String linkedDomain) {
        this.linkedDomain = linkedDomain;
    }

    public String getSamlMetadataUrl() {
        return samlMetadataUrl;
    }

    public void setSamlMetadataUrl(String samlMetadataUrl) {
        this.samlMetadataUrl = samlMetadataUrl;
    }

    /**
     * The boolean property uses the JavaBean names isDefault and setDefault.
     */
    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
