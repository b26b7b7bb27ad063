/*
 * Leaf node of the configuration tree, stored in configuration_parameters under discriminator
 * PARAMETER and holding a single string value.
 */
package com.ixvovex.pro.data.entities.configuration;

import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * A leaf of the tree: a name with a string value.
 */
@Entity
@DiscriminatorValue("PARAMETER")
public class ConfigurationParameter extends ConfigurationParameterObject {

    @Column(name = "value")
    private String value;

    /**
     * The no-argument constructor is for JPA; code builds leaves with the name and value
     * constructor.
     */
    protected ConfigurationParameter() {
    }

    public ConfigurationParameter(String name, String value) {
        super(name);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
