/*
 * Holds a permission as a name, a transitive flag with an optional argument, a label and an id,
 * built from JSON, from a Config or through the simple and transitive factories. All constructors
 * funnel into the five-argument one, which requires a non-null name.
 */
package com.dorsavia.soa.auth.user.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.auth.user.Permission;

import java.util.Objects;

public class PermImpl implements Permission {

    private long id;
    private String name;
    private boolean transitive;
    private String arg;
    private String label;

    @JsonCreator
    public PermImpl(
            @JsonProperty("name") String name,
            @JsonProperty("transitive") boolean transitive,
            @JsonProperty("argument") String arg,
            @JsonProperty("label") String label
    ) {
        // JSON input carries no id, so the permission starts with id 0; getId is also left out of
        // JSON output.
        this(0, name, transitive, arg, label);
    }

    public PermImpl(String name) {
        this(0, name, false, null, null);
    }

    public PermImpl(long id, String name, boolean transitive, String arg, String label) {
        this.id = id;
        this.label = label;
        // A null name throws NullPointerException here, which lets equals and hashCode call name
        // methods without null checks.
        this.name = Objects.requireNonNull(name);
        this.transitive = transitive;
        this.arg = arg;
    }

    public PermImpl(Config config) {
        this(
                0,
                config.getString("name"),
                config.getBoolean("transitive"),
                config.getString("argument"),
                config.getString("label")
        );
    }

    @Override
    @JsonIgnore
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isTransitive() {
        return transitive;
    }

    @Override
    public String getArgument() {
        return arg;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Equality uses name, transitive flag and argument only; id and label are ignored, so the same
     * permission with different labels or ids compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PermImpl)) return false;

        PermImpl perm = (PermImpl) o;

        if (transitive != perm.transitive) return false;
        if (!name.equals(perm.name)) return false;
        return arg != null ? arg.equals(perm.arg) : perm.arg == null;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, keeping equal permissions in the same hash
        // bucket.
        int result = name.hashCode();
        result = 31 * result + (transitive ? 1 : 0);
        result = 31 * result + (arg != null ? arg.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder s = new StringBuilder();
        s.append("Perm{").append(name);
        // The argument is printed only for transitive permissions, e.g. Perm{x transitive arg=1}
        // versus Perm{x}.
        if (transitive) s.append(" transitive").append(" arg=").append(arg);
        s.append('}');
        return s.toString();
    }

    public static PermImpl simple(String name, String label) {
        return new PermImpl(name, false, null, label);
    }

    public static PermImpl transitive(String name, String argument, String label) {
        return new PermImpl(name, true, argument, label);
    }
}
