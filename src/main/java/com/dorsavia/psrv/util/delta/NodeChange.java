/*
 * Records one config node change, whether added, updated or deleted, with its name, index and
 * after config. For an update it also keeps the config delta it came from.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.fmk2.util.cfg.Config;

import org.jetbrains.annotations.NotNull;

public class NodeChange implements Comparable<NodeChange> {
    enum Action {
        ADD, UPDATE, DELETE
    }

    /**
     * Every pair compares equal, so a stable sort keeps the input order, while a sorted set would
     * hold only one change.
     */
    @Override
    public int compareTo(@NotNull NodeChange o) {
        // just keep the order defined by inputs
        return 0;
    }

    private boolean forceKey;
    private final Action action;
    private String name;
    private final String index;
    private final Config after;
    private ConfigDelta delta;

    /**
     * Fluent setter that returns this, so it can be chained after construction.
     */
    public NodeChange forceKey(boolean forceKey) {
        this.forceKey = forceKey;
        return this;
    }

    NodeChange(String name, String key, ConfigDelta delta) {
        // The update form takes its after config from the delta; the other constructor leaves
        // delta null.
        this(name, Action.UPDATE, key, delta.getAfter());
        this.delta = delta;
    }

    NodeChange(String name, Action action, String index, Config after) {
        this.action = action;
        this.name = name;
        this.index = index;
        this.after = after;
    }

    public boolean isForceKey() {
        return forceKey;
    }

    public boolean isDeleted() {
        return action == Action.DELETE;
    }

    public boolean isAdded() {
        return action == Action.ADD;
    }

    public boolean isUpdated() {
        return action == Action.UPDATE;
    }

    public String getIndex() {
        return index;
    }

    public Config getAfter() {
        return after;
    }

    public ConfigDelta getDelta() {
        return delta;
    }

    public String getName() {
        return name;
    }
}
