package com.ixvovex.pro.data.entities.configuration;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

/**
 * A node that only holds children.
 */
@Entity
@DiscriminatorValue("LIST")
public class ConfigurationParameterList extends ConfigurationParameterObject {

    public ConfigurationParameterList() {
    }

    public ConfigurationParameterList(String name) {
        super(name);
    }

    /**
     * The child list with this name, or null.
     */
    public ConfigurationParameterList getList(String name) {
        // Also returns null when a child with this name exists but is a parameter rather than a
        // list.
        return getChild(name) instanceof ConfigurationParameterList list ? list : null;
    }
}
