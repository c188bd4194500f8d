/*
 * Represents one diagnostic finding with a fixed type, scope, severity and id, plus a map of
 * free-form values that describe it. Jackson builds it from those four JSON properties through the
 * annotated constructor, so the data map always starts empty and is filled afterwards with put or
 * putPojo. Ignored and seen status is not stored here: once a HintListManager adopts the hint
 * through setParent, both flags are looked up by id in that manager's sets.
 */
package com.dorsavia.psrv.hint.tool;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Extra JSON properties, including any serialized data, permission or group id, are dropped on
 * read instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Hint {
    private final Type type;
    private final Severity severity;
    /**
     * Created empty by the constructor and handed out directly by getData, so callers who change
     * the returned map change this hint.
     */
    private final Map<String, Object> data;
    private final Scope scope;
    private final String id;
    private String permission;
    /**
     * Stays null until HintListManager.addHint attaches the hint, which also sets groupId.
     */
    private HintListManager manager;
    private String groupId;

    public enum Scope {
        USER, ENVIRONMENT, BOOT, SERVER
    }

    public enum Severity {
        BLOCKER, WARNING, SUGGESTION
    }

    public enum Type {
        START_SCRIPT,
        PSRV_VERSION,


        INSTANCE_PROPERTY_MISSING,
        INSTANCE_PLUGIN_PROPERTY_MISSING,
        INSTANCE_WRONG_CARDINALITY,
        TEMPORARY_PASSWORD,
        PASSWORD_EXPIRY,
        INSTANCE_NODE_PROPERTY_MISSING,
        NO_FAIL_OVER_INFO,
        ENV_PROPERTY_MISSING,
        XMX_MISSING,

        AGENT_WRONG_IP,
        HOST_LOOP_BACK,

        PACKAGE_MISSING,

        SERVICE_PACK_NOT_INSTALLED,

        PROPERTY_NOT_UPDATED,

        ENV_NOT_SET,
        PSRV_STARTING,
        ENV_NAME_INVALID, UNKNOWN_DISTRIB, DEPRECATED_PACKAGE, BROKEN_DISTRIB, INCOMPATIBLE_DISTRIB,
        REDUNDANT_DISTRIB_VERSION, UNKNOWN_DISTRIB_IN_PROCESS, DIFFERENT_RELEASE_IN_PROCESS,
        HOST_UNKNOWN_NETWORK, INVALID_KEYS, DUPLICATE_IMS_ID,


        DEPRECATED_LOGGING,

        PROPERTY_UPDATED_IN_PKG, INCOMPATIBLE_EXT,

        OLD_JDK,
        OLD_JDK_AGENT,

        PORT_CONFLICT,
        
        UNSUPPORTED_JDK, 
        PROPERTY_WARNING;
    }

    @JsonCreator
    public Hint(@JsonProperty("type") Type type, @JsonProperty("scope") Scope scope, @JsonProperty("id") String id, @JsonProperty("severity") Severity severity) {
        this.type = type;
        this.scope = scope;
        this.id = id;
        this.severity = severity;
        this.data = new HashMap<>();
    }

    public Type getType() {
        return type;
    }

    public Scope getScope() {
        return scope;
    }

    public String getId() {
        return id;
    }

    public Severity getSeverity() {
        return severity;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Copies each public field of obj, as returned by getFields, under the field's name,
     * overwriting any entry with that name; an IllegalAccessException is rethrown unchecked.
     */
    public void putPojo(Object obj) {
        for (Field f : obj.getClass().getFields()) {
            try {
                put(f.getName(), f.get(obj));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }

    public void setParent(HintListManager manager) {
        this.manager = manager;
    }

    /**
     * False while no manager is attached; otherwise the answer depends only on the id, so any hint
     * sharing this id in the same manager shares the status.
     */
    public boolean isIgnored() {
        return manager != null && manager.isIgnored(id);
    }

    public boolean isSeen() {
        return manager != null && manager.isSeen(id);
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public String toString() {
        // For example a hint of type XMX_MISSING with id "x" and no data prints as
        // Hint{type=XMX_MISSING, id='x', {}}.
        return String.format("Hint{type=%s, id='%s', %s}", type, id, data);
    }
}
