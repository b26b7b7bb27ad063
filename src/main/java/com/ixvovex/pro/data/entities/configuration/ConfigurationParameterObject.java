package com.ixvovex.pro.data.entities.configuration;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the configuration tree: a list (ConfigurationParameterList) or a named value
 * (ConfigurationParameter). All nodes live in one table; the tree is loaded eagerly, because
 * roots are cached and read outside a transaction.
 */
@Entity
@Table(name = "configuration_parameters")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "dtype")
public abstract class ConfigurationParameterObject {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    /**
     * Every node needs a name, and lookups match on it.
     */
    @Column(name = "name", nullable = false)
    private String name;

    /**
     * The parent is null only for a root such as BASE.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "parent_id")
    private ConfigurationParameterObject parent;

    @OneToMany(mappedBy = "parent", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @OrderBy("id")
    private List<ConfigurationParameterObject> children = new ArrayList<>();

    protected ConfigurationParameterObject() {
    }

    protected ConfigurationParameterObject(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Does not add this node to the parent's children. Callers must update both sides, as
     * setParameterValue does.
     */
    public void setParent(ConfigurationParameterObject parent) {
        this.parent = parent;
    }

    /**
     * Returns the live list, so additions and removals here are cascaded when the node is saved.
     */
    public List<ConfigurationParameterObject> getChildren() {
        return children;
    }

    /**
     * The child with exactly this name, or null.
     */
    public ConfigurationParameterObject getChild(String name) {
        // This is a linear search, and with duplicate names the first child in list order wins.
        for (ConfigurationParameterObject child : children) {
            // The match is case-sensitive. A null name throws NullPointerException.
            if (name.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    public ConfigurationParameterObject getChild(ConfigurationParameterNames name) {
        return getChild(name.getName());
    }

    /**
     * The value of the named child parameter; "" when there is no such parameter or its value is
     * null.
     */
    public String getStringValue(String name) {
        ConfigurationParameterObject child = getChild(name);
        // A list node with this name also yields "".
        if (child instanceof ConfigurationParameter parameter && parameter.getValue() != null) {
            return parameter.getValue();
        }
        return "";
    }

    public String getStringValue(ConfigurationParameterNames name) {
        return getStringValue(name.getName());
    }

    /**
     * Sets the value of the named child parameter, adding the parameter when it is missing.
     */
    public void setParameterValue(String name, String value) {
        ConfigurationParameterObject child = getChild(name);
        // If a list child already has this name, a new parameter is added beside it. getChild
        // keeps returning the list, because the list comes first.
        if (child instanceof ConfigurationParameter parameter) {
            parameter.setValue(value);
        } else {
            ConfigurationParameter parameter = new ConfigurationParameter(name, value);
            // parent is the owning side of the relation. Without this the cascaded insert would
            // leave parent_id null.
            parameter.setParent(this);
            children.add(parameter);
        }
    }

    public void setParameterValue(ConfigurationParameterNames name, String value) {
        setParameterValue(name.getName(), value);
    }
}
