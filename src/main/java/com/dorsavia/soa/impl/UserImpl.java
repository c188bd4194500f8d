/*
 * Holds one user's identity, group names, configuration properties, account flags, timestamps,
 * failed-login count and authentication, plus a hash and salt pair. Id and login are fixed at
 * construction. Everything else changes through setters or the add/remove helpers. Jackson builds
 * instances through the annotated constructor, and null fields are left out when it serializes
 * one.
 */
package com.dorsavia.soa.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PtyConfig;
import com.dorsavia.soa.User;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserImpl implements User {

    private final int id;
    private final String login;
    /**
     * The JSON constructor does not take hash or salt, so both stay null on a deserialized user
     * until they are set.
     */
    private String hash;
    private String salt;
    /**
     * Starts empty rather than null, and is only ever replaced by a new set, so group methods need
     * no null check on it.
     */
    private HashSet<String> groups = new HashSet<>();
    private Config properties;
    private boolean technical;
    private boolean inactive;
    private boolean blocked;
    private long passwordUpdateTimestamp;
    private long lastConnectionTimestamp;
    private long failedLoginCount;
    private Authentication authentication;

    public UserImpl(int id, String login) {
        this.id = id;
        this.login = login;
    }

    @Deprecated
    public UserImpl(int id, String login, String password) {
        this(id, login);
    }

    /**
     * Copies the group collection into a new set, so later changes to the caller's collection do
     * not reach this user. A missing groupNames keeps the empty set.
     */
    @JsonCreator
    public UserImpl(@JsonProperty("id") int id, @JsonProperty("login") String login,
                    @JsonProperty("groupNames") Collection<String> groups, @JsonProperty("properties") Config properties,
                    @JsonProperty("technical") boolean technical, @JsonProperty("inactive") boolean inactive,
                    @JsonProperty("blocked") boolean blocked, @JsonProperty("passwordUpdateTimestamp") long passwordUpdateTimestamp,
                    @JsonProperty("lastConnectionTimestamp") long lastConnectionTimestamp, @JsonProperty("failedLoginCount") long failedLoginCount,
                    @JsonProperty("authentication") Authentication authentication) {
        this.id = id;
        this.login = login;
        if (groups != null) {
            this.groups = new HashSet<>(groups);
        }
        this.properties = properties;
        this.technical = technical;
        this.inactive = inactive;
        this.blocked = blocked;
        this.passwordUpdateTimestamp = passwordUpdateTimestamp;
        this.lastConnectionTimestamp = lastConnectionTimestamp;
        this.failedLoginCount = failedLoginCount;
        this.authentication = authentication;
    }

    @Override
    public String getLogin() {
        return login;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * A null array is ignored. Duplicates collapse because the target is a set.
     */
    public void addGroups(String... groups) {
        if (groups != null) {
            Collections.addAll(this.groups, groups);
        }
    }

    public void removeGroups(String... groups) {
        for (String group : groups) {
            this.groups.remove(group);
        }
    }

    /**
     * Returns the set held by this user, not a copy, so changes made through it change the user's
     * groups.
     */
    @Override
    public Set<String> getGroupNames() {
        return groups;
    }

    @Override
    public Config getProperties() {
        return properties;
    }

    public void setProperties(Config properties) {
        this.properties = properties;
    }

    /**
     * With no current configuration, the given object itself is stored. Otherwise both are
     * flattened to Properties, the given entries overwrite clashing keys, and the result is
     * wrapped in a new PtyConfig. Example: current a=1,b=2 plus b=3 gives a=1,b=3.
     */
    public void addProperties(Config properties) {
        if (this.properties == null) {
            this.properties = properties;
        } else {
            Properties props = this.properties.toProperties();
            props.putAll(properties.toProperties());
            this.properties = new PtyConfig(props);
        }
    }

    /**
     * Removes from the current configuration every key present in the given one, whatever its
     * value. Nothing happens when there is no current configuration.
     */
    public void removeProperties(Config properties) {
        if (this.properties != null) {
            properties.toProperties().forEach((k, v) -> this.properties.remove(k.toString()));
        }
    }

    @Override
    public boolean isTechnical() {
        return technical;
    }

    public void setTechnical(boolean technical) {
        this.technical = technical;
    }

    /**
     * Prints only id and login: id 7 and login ops give User(7:ops).
     */
    @Override
    public String toString() {
        return "User(" + id + ':' + login + ')';
    }

    @Override
    public boolean isInactive() {
        return inactive;
    }

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    @Override
    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    @Override
    public long getPasswordUpdateTimestamp() {
        return passwordUpdateTimestamp;
    }

    @Override
    public long getLastConnectionTimestamp() {
        return lastConnectionTimestamp;
    }

    public void setPasswordUpdateTimestamp(long passwordUpdateTimestamp) {
        this.passwordUpdateTimestamp = passwordUpdateTimestamp;
    }

    public void setLastConnectionTimestamp(long lastConnectionTimestamp) {
        this.lastConnectionTimestamp = lastConnectionTimestamp;
    }

    @Override
    public long getFailedLoginCount() {
        return failedLoginCount;
    }

    @Override
    public Authentication getAuthentication() {
        return authentication;
    }

    public void setFailedLoginCount(long failedLoginCount) {
        this.failedLoginCount = failedLoginCount;
    }

    public String getHash() {
        return hash;
    }

    public String getSalt() {
        return salt;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

}
