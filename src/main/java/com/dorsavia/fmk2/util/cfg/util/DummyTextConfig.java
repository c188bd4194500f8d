/*
 * A config that stores nothing: every read yields null, an empty collection or an empty map, and
 * every write or removal is dropped. Mutators hand back this same instance, so chained calls keep
 * working on the one empty config.
 */
package com.dorsavia.fmk2.util.cfg.util;

import com.dorsavia.fmk2.util.cfg.AbstractConfig;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigInspector;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.xml.XMLWriter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A no-op config.
 */
class DummyTextConfig extends AbstractConfig {
    @Override public String getComment(String property) {
        return null;
    }

    /**
     * No property ever has a value, so the string lookup is always null.
     */
    @Override protected String getAsString0(String property) {
        return null;
    }

    @Override public void setComment(String property, String comment) {

    }

    @Override public List<Config> getNodes(String name) {
        return Collections.emptyList();
    }

    @Override public Config remove(Property<?> property) {
        return this;
    }

    @Override public Config remove(String property) {
        return this;
    }

    /**
     * The value is discarded and a later read still gives null.
     */
    @Override public Config set(String property, String value) {
        return this;
    }

    @Override public Map<String, String> toStringMap() {
        // A new map on each call, so a caller can modify it without affecting any other caller.
        return new HashMap<>();
    }

    /**
     * With no state to copy, the same instance serves as its own clone.
     */
    @Override public Config clone() {
        return this;
    }

    @Override public void dumpAttributes(XMLWriter w) {

    }

    @Override public void dumpNodes(XMLWriter w) {

    }

    @Override public void setText(String propertyName, String val) {

    }

    /**
     * There are never nodes, so nothing is removed and the result is false.
     */
    @Override public boolean removeNodes(String nodeName) {
        return false;
    }

    @Override public void addNode(String nodeName, Config node) {

    }

    @Override public Iterable<String> propertyNames() {
        return Collections.emptyList();
    }

    /**
     * Always true, matching the empty propertyNames and toStringMap results.
     */
    @Override public boolean isEmpty() {
        return true;
    }

    /**
     * Leaves cfg untouched and never calls the inspector.
     */
    @Override public void dumpInto(Config cfg, ConfigInspector inspector) {

    }

    @Override public void dumpProperties(Config cfg, ConfigInspector inspector) {

    }
}
