/*
 * Rewrites a schema's properties through per-property rules, with a shared defaults builder for
 * properties that have no rule. Rules and defaults come from JSON through the creator constructor,
 * from a Config through readConfig, or are created on demand with rule. apply builds a new
 * SchemaImpl that merges each original property's builder with its rule or with the defaults;
 * child nodes are carried over unchanged. The getters and toXML turn the rules and defaults back
 * into maps or XML.
 */
package com.dorsavia.fmk2.util.cfg;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SchemaModifier {
    private PtyBuilder defaults = new PtyBuilder();
    private final Map<String, PtyBuilder> rules = new LinkedHashMap<>();

    public SchemaModifier() {
    }

    /**
     * Rules are keyed by the name each one declares, so a later rule with the same name replaces
     * an earlier one. An empty or null defaults list keeps the blank defaults, and more than one
     * entry is rejected.
     */
    @JsonCreator
    public SchemaModifier(@JsonProperty("rules") List<Map<String, String>> rules,
                          @JsonProperty("defaults") List<Map<String, String>> defaults) {
        if (rules != null) {
            for (Map<String, String> p : rules) {
                PtyBuilder b = new PtyBuilder(new PtyConfig(p));
                this.rules.put(b.getName(), b);
            }
        }
        if (defaults != null && !defaults.isEmpty()) {
            if (defaults.size() != 1)
                throw new IllegalArgumentException("There can be only 0 or 1" + " 'defaults' node");
            this.defaults = new PtyBuilder(new PtyConfig(defaults.get(0)));
        }
    }

    /**
     * Creates the rule on first request by merging the defaults as they stand at that moment with
     * a builder for the bare name, then returns the same builder on later calls.
     */
    public PtyBuilder rule(String property) {
        return rules.computeIfAbsent(property, p -> PtyBuilder.merge(defaults, new PtyBuilder(property)));
    }

    /**
     * Always a single-element list, matching the 0-or-1 shape that the constructor accepts.
     */
    public List<Map<String, String>> getDefaults() {
        ArrayList<Map<String, String>> res = new ArrayList<>();
        res.add(defaults.asConfig().toStringMap());
        return res;
    }

    public List<Map<String, String>> getRules() {
        return rules.values().stream().map(PtyBuilder::toMap).collect(Collectors.toList());
    }

    /**
     * The result has the original's name and documentation only, and other schema settings are not
     * copied. Properties are re-added in the original's order, so positions are renumbered from 0.
     * Child schemas are the same objects, not modified copies.
     */
    public Schema apply(Schema schema) {
        SchemaImpl res = new SchemaImpl();
        res.setDocumentation(schema.getDocumentation());
        res.setName(schema.getName());
        for (Property<?> p : schema.getProperties()) {
            PtyBuilder rule = rules.get(p.getName());
            if (rule == null) {
                res.addProperty(PtyBuilder.merge(p.toBuilder(), defaults).get());
            } else {
                res.addProperty(PtyBuilder.merge(p.toBuilder(), rule).get());
            }
        }
        for (Schema node : schema.getNodes()) {
            res.addNode(node);
        }
        return res;
    }

    /**
     * Applies only to the defaults builder. Rules already created through rule() keep whatever
     * they merged at creation.
     */
    public void setDisableByDefault(boolean b) {
        if (b) {
            defaults.disable();
        } else {
            defaults.enable();
        }
    }

    /**
     * Rule nodes are processed before defaults nodes. Each rule is looked up, or created, by its
     * "name" value and then updated from that node.
     */
    public void readConfig(Config cfg) {
        cfg.streamNodes("rule").forEach(
                p -> rule(p.getString("name")).readConfig(p)
        );
        cfg.streamNodes("defaults").forEach(
                def -> defaults.readConfig(def)
        );
    }

    public String toXML() {
        return "<modifier>\n"
                + defaults.toXML("defaults") + "\n"
                + rules.values().stream().map(b -> b.toXML("rule")).collect(Collectors.joining("\n")) +
                "\n</modifier>";
    }
}
