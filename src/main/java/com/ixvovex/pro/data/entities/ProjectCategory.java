/*
 * JPA entity for the project_category table. The id is a UUID string that the persistence provider
 * generates on first persist, and value is the only field callers can change.
 */
package com.ixvovex.pro.data.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * A category that projects can be filed under; value is its display text.
 */
@Entity
@Table(name = "project_category")
public class ProjectCategory {

    /**
     * Null until the entity is persisted; with no setter, only the provider assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    @Column(name = "id")
    private String id;

    @Column(name = "value")
    private String value;

    public ProjectCategory() {
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
