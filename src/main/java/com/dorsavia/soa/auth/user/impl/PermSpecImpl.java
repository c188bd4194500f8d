/*
 * Holds the name, label, transitive flag and entity type of a permission spec, filled from JSON or
 * from a name and label. Values are set once in the constructors and only read afterwards.
 */
package com.dorsavia.soa.auth.user.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PermSpecImpl extends AbstractPermSpec {

    private String name;
    private boolean transitive;
    private String label;
    private String entityType;

    @JsonCreator
    public PermSpecImpl(
            @JsonProperty("name") String name,
            @JsonProperty("transitive") boolean transitive,
            @JsonProperty("label") String label,
            @JsonProperty("entityType") String entityType
    ) {
        this.name = name;
        this.label = label;
        this.transitive = transitive;
        this.entityType = entityType;
    }

    /**
     * Shorthand for a non-transitive spec with no entity type.
     */
    public PermSpecImpl(String name, String label) {
        this(name, false, label, null);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public boolean isTransitive() {
        return transitive;
    }

    @Override
    public String getEntityType() {
        return entityType;
    }
}
