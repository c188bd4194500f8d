/*
 * The constructor computes every result. Property changes go into two Configs that share one
 * schema: values that are new or changed in after, and before values that after no longer sets.
 * When nodes are included, it also builds a list of NodeChange records for each node name, and
 * node differences recurse into a child ConfigDelta built with that node's sub-schema. The getters
 * return these live collections, which nothing changes after construction.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Diff of two configs, either of which may be null (null before: all new, null after: reset).
 * Nodes are matched by the key property of their schema, else by position.
 */
public class ConfigDelta {
    private final Config before, after;
    private final Schema schema;
    /**
     * updatedProps holds the after value of each new or changed property, and deletedProps holds
     * the before value of each property that is unset in after.
     */
    private final Config updatedProps = new ConfigImpl(), deletedProps = new ConfigImpl();
    /**
     * Keyed by node name in first-seen order: before's names first, then names found only in
     * after.
     */
    private final Map<String, List<NodeChange>> nodeChanges = new LinkedHashMap<>();

    public ConfigDelta(Config before, Config after) {
        this(before, after, (Collection<String>) null);
    }

    public ConfigDelta(Config before, Config after, GenOptions opt) {
        // GenOptions contributes only its ignored property names.
        this(before, after, opt == null ? null : opt.ignoredProperties);
    }

    public ConfigDelta(Config before, Config after, Collection<String> ignored) {
        this(before, after, ignored, null, true);
    }

    public ConfigDelta(Config before, Config after, Collection<String> ignored, Schema schema, boolean withNodes) {
        this.before = before;
        this.after = after;
        // The schema falls back to after's, then to before's, so a delta of a removed config still
        // has one.
        this.schema = schema != null ? schema : after != null ? after.getSchema() : before != null ? before.getSchema() : null;
        // Ignored names are left out of both updatedProps and deletedProps, but node comparison
        // does not consult them, because child deltas are built with null.
        Collection<String> ign = ignored == null ? Collections.emptySet() : ignored;
        updatedProps.setSchema(this.schema);
        deletedProps.setSchema(this.schema);
        if (after != null) {
            for (String n : after.propertyNames()) {
                String v = after.getString(n);
                // A property is updated when before is missing, does not set it, or holds a
                // different string. For example, before timeout=10 and after timeout=20 puts
                // timeout=20 into updatedProps, while equal strings are skipped.
                if (!ign.contains(n) && (before == null || !before.isSet(n) || !Objects.equals(v, before.getString(n))))
                    updatedProps.set(n, v);
            }
        }
        if (before != null) {
            for (String n : before.propertyNames()) {
                // When after is null, every non-ignored before property goes into deletedProps.
                if (!ign.contains(n) && (after == null || !after.isSet(n)))
                    deletedProps.set(n, before.getString(n));
            }
            // Node diffing needs both sides. When before is null, each node of after is recorded
            // as an ADD with a null key. When after is null, no node changes are recorded and
            // isReset covers the case.
            if (withNodes && after != null) diffNodes();
        } else if (withNodes && after != null) {
            after.getAllNodes().forEach(n -> add(n.getName(), new NodeChange(n.getName(), NodeChange.Action.ADD, null, n)));
        }
    }

    private void diffNodes() {
        Set<String> names = new LinkedHashSet<>();
        before.getAllNodes().forEach(n -> names.add(n.getName()));
        after.getAllNodes().forEach(n -> names.add(n.getName()));
        for (String name : names) {
            List<Config> b = before.getNodes(name), a = after.getNodes(name);
            Schema def = schema == null ? null : schema.getNode(name);
            String kp = def == null ? null : def.getKeyProperty();
            // A node schema with a key property makes nodes match by key value; without one, nodes
            // pair up by list index.
            if (kp != null) {
                Map<String, Config> bk = byKey(b, kp), ak = byKey(a, kp);
                bk.forEach((k, n) -> {
                    Config an = ak.get(k);
                    // Keys made only of digits, such as "3", are marked with forceKey(true) and
                    // all others with false. Nodes that are present on both sides but differ under
                    // equals become an update that carries a nested delta of the pair.
                    if (an == null) add(name, new NodeChange(name, NodeChange.Action.DELETE, k, null).forceKey(isInt(k)));
                    else if (!n.equals(an)) add(name, new NodeChange(name, k, new ConfigDelta(n, an, null, def, true)).forceKey(isInt(k)));
                });
                ak.forEach((k, n) -> {
                    if (!bk.containsKey(k)) add(name, new NodeChange(name, NodeChange.Action.ADD, k, n));
                });
            } else {
                // With 5 nodes before and 2 after, indexes 0 and 1 are compared and then DELETE 4,
                // 3, 2 are listed from the highest index down. With 2 before and 4 after, ADD 2
                // and ADD 3 follow the two compares.
                int common = Math.min(b.size(), a.size());
                for (int i = 0; i < common; i++) {
                    if (!b.get(i).equals(a.get(i)))
                        add(name, new NodeChange(name, String.valueOf(i), new ConfigDelta(b.get(i), a.get(i), null, def, true)));
                }
                for (int i = b.size() - 1; i >= common; i--)
                    add(name, new NodeChange(name, NodeChange.Action.DELETE, String.valueOf(i), null));
                for (int i = common; i < a.size(); i++)
                    add(name, new NodeChange(name, NodeChange.Action.ADD, String.valueOf(i), a.get(i)));
            }
        }
    }

    private static Map<String, Config> byKey(List<Config> nodes, String kp) {
        Map<String, Config> res = new LinkedHashMap<>();
        // Keys are the string value of the key property; a later node with the same value replaces
        // an earlier one, and null values collapse into a single entry.
        nodes.forEach(n -> res.put(n.getString(kp), n));
        return res;
    }

    private static boolean isInt(String s) {
        // Only non-null strings of ASCII digits match, so "" and "-1" do not.
        return s != null && s.matches("\\d+");
    }

    private void add(String name, NodeChange c) {
        nodeChanges.computeIfAbsent(name, k -> new ArrayList<>()).add(c);
    }

    public Config getBefore() {
        return before;
    }

    public Config getAfter() {
        return after;
    }

    public Schema getSchema() {
        return schema;
    }

    public Config getUpdatedProps() {
        return updatedProps;
    }

    public Config getDeletedProps() {
        return deletedProps;
    }

    /**
     * True when the property is set or changed in after, or removed from it.
     */
    public boolean isUpdated(String name) {
        return updatedProps.isSet(name) || deletedProps.isSet(name);
    }

    public Map<String, List<NodeChange>> getNodeChanges() {
        return nodeChanges;
    }

    /**
     * The whole config went away: everything is reset.
     */
    public boolean isReset() {
        return before != null && after == null;
    }

    public boolean isChanged() {
        // A reset counts as changed even when before held no properties or nodes.
        return isReset() || !updatedProps.isEmpty() || !deletedProps.isEmpty() || !nodeChanges.isEmpty();
    }
}
