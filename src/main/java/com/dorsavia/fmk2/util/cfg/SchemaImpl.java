/*
 * Holds a configuration schema: named properties kept in insertion order, plus named child
 * schemas, along with the node's label, cardinality and display settings. Properties are numbered
 * as they are first added, and SchemaPropComparator uses those numbers for ordering. A schema is
 * filled either by reflection over classes and their interfaces and nested @Node classes, or by
 * the setters and add methods that a parser such as JsonSchemaParser calls. Once built, it checks
 * a Config against its properties, serialises itself to XML recursively through write, and can be
 * deep-copied with clone.
 */
package com.dorsavia.fmk2.util.cfg;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.fmk2.util.CloneUtil;
import com.dorsavia.fmk2.util.cfg.util.JsonSchemaParser;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Empty;
import com.dorsavia.util.ReflectUtils;
import com.dorsavia.xml.ToXML;
import com.dorsavia.xml.XMLWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

@JsonDeserialize(using = JsonSchemaParser.class)
public class SchemaImpl implements ToXML, Cloneable, Schema {
    private final static Log log = Logging.get(SchemaImpl.class);
    /**
     * Keyed by property name, in insertion order, which is also the order write emits them;
     * replacing a name keeps its original slot.
     */
    private Map<String, Property<?>> ptyMap = new LinkedHashMap<>();
    private Schema parent;
    private String name;
    private String label;
    private int min;
    private int max;
    /**
     * Child schemas keyed by their name, so adding a second node with the same name replaces the
     * first.
     */
    private Map<String, Schema> nodes = new LinkedHashMap<>();
    private String owner;
    private String labelPlural;
    private String keyProperty;
    private boolean mergeInParent;
    private String doc;
    private boolean showTreeNodes = true;
    private String[] showInParent;
    private String origin;
    private String category;
    private String enabledIf;

    /**
     * Next position handed to a newly added property name; it only grows, and removing properties
     * never renumbers the rest.
     */
    private int currentPosition;

    public SchemaImpl() {
    }

    public SchemaImpl(Schema parent, String name, int min, int max) {
        this.parent = parent;
        this.name = name;
        this.min = min;
        this.max = max;
    }

    /**
     * Imports each class in the order given, so properties from later classes get higher positions
     * and win on duplicate names.
     */
    public SchemaImpl(Class<?>... classes) {
        for (Class<?> c : classes) {
            importClass(c);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void replaceProperty(String name, Property<?> property) {
        ptyMap.put(name, property);
    }

    @Override
    public String toXML(String tagName) throws IOException {
        XMLWriter w = XMLWriter.get("UTF-8");
        write(w, tagName);
        return w.toString("UTF-8");
    }

    @Override
    public Schema getNode(String name) {
        return nodes.get(name);
    }

    public void setKeyProperty(String keyProperty) {
        this.keyProperty = keyProperty;
    }

    public void setLabelPlural(String labelPlural) {
        this.labelPlural = labelPlural;
    }

    public void setMergeInParent(boolean merge) {
        mergeInParent = merge;
    }

    @Override
    public String getEnabledIf() {
        return enabledIf;
    }

    public void setEnabledIf(String enabledIf) {
        this.enabledIf = enabledIf;
    }

    public void setDocumentation(String doc) {
        this.doc = doc;
    }

    public void setMinCardinality(int minCardinality) {
        min = minCardinality;
    }

    public void setMaxCardinality(int max) {
        this.max = max;
    }

    @JsonIgnore
    public Schema getParent() {
        return parent;
    }

    public int getMinCardinality() {
        return this.min;
    }

    public int getMaxCardinality() {
        return this.max;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getLabelPlural() {
        return labelPlural;
    }

    public String getKeyProperty() {
        return this.keyProperty;
    }

    public boolean getMergeInParent() {
        return mergeInParent;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public String[] getShowInParent() {
        return showInParent != null ? showInParent : Empty.STRING_ARRAY;
    }

    public void setShowInParent(String[] showInParent) {
        this.showInParent = showInParent;
    }

    @Override
    public boolean getShowTreeNodes() {
        return showTreeNodes;
    }

    @Override
    public String getDocumentation() {
        return doc;
    }

    @Override
    public void importClass(Class<?> cls) {
        for (Class<?> ifc : cls.getInterfaces()) {
            try {
                // getField only sees public fields, and an interface without _SCHEMA raises
                // NoSuchFieldException, which is ignored so that interface is skipped.
                Field schemaFld = ifc.getField("_SCHEMA");
                Schema schema = (Schema) schemaFld.get(null);
                importSchema(schema);
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        // Only constants that ReflectUtils.collectConstants gathers as AbstractProperty are added;
        // each one goes through addProperty and so gets a position.
        for (Property<?> pty : ReflectUtils.collectConstants(cls, AbstractProperty.class)) {
            addProperty(pty);
        }
        for (Class<?> c : cls.getDeclaredClasses()) {
            Node n = c.getAnnotation(Node.class);
            if (n != null) {
                // The nested class is imported recursively. Its name is set before addNode because
                // nodes are keyed by getName, and a null name would collide.
                Schema sub = new SchemaImpl(c);
                ((SchemaImpl) sub).min = n.min();
                ((SchemaImpl) sub).max = n.max();
                ((SchemaImpl) sub).name = c.getSimpleName();
                addNode(sub);
            }
        }
    }

    /**
     * A new name is given the next position: the first property gets 0, the second 1. A duplicate
     * name replaces the stored property without assigning a position, so the counter stays put.
     * New properties must be AbstractProperty instances, or the cast fails.
     */
    public void addProperty(Property<?> pty) {
        Property<?> old = ptyMap.put(pty.getName(), pty);
        if (old != null) {
            if (log.isDebugEnabled())
                log.debug("Duplicate property %s in node <%s>", pty.getName(), getName());
        } else {
            ((AbstractProperty<?>) pty).setPosition(currentPosition++);
        }
    }

    /**
     * Attaches this schema to a Config that has none, runs cfg.check on every declared property,
     * and then only logs, rather than rejects, names in the config that the schema does not
     * declare.
     */
    @Override
    public void validate(Config cfg) {
        if (cfg.getSchema() == null)
            cfg.setSchema(this);
        for (Property<?> p : ptyMap.values()) {
            cfg.check(p);
        }
        for (String p : cfg.propertyNames()) {
            if (!ptyMap.containsKey(p)) {
                log.warn("%s: Unknown property '%s' found in config %s", owner, p, cfg);
            }
        }
    }

    @Override
    public Property<?> get(String name) {
        return get(name, true);
    }

    /**
     * With strict false, an unknown name returns null instead of throwing; the exception message
     * lists all known names.
     */
    @Override
    public Property<?> get(String name, boolean strict) {
        Property<?> p = ptyMap.get(name);
        if (p == null && strict) {
            throw new IllegalArgumentException("Invalid option: " + name + ". Got " + ptyMap.keySet());
        }
        return p;
    }

    @Override
    public Collection<Property<?>> getProperties() {
        // Returns the live values view, so later additions and removals show through it.
        return this.ptyMap.values();
    }

    public void addNode(Schema node) {
        nodes.put(node.getName(), node);
    }

    @Override
    public Schema[] getNodes() {
        // Returns a fresh array snapshot in insertion order.
        return nodes.values().toArray(new Schema[0]);
    }

    @Override
    public Schema getChild(String nodeName) {
        return nodes.get(nodeName);
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * A cardinality of 0 and a null name or key property are left out of the attributes.
     * Properties are written before child nodes, each in insertion order.
     */
    @Override
    public void write(XMLWriter w, String nodeName) throws IOException {
        w.startElement(nodeName);
        if (min != 0)
            w.addAttribute("minCardinality", min);
        if (max != 0)
            w.addAttribute("maxCardinality", max);
        if (name != null)
            w.addAttribute("name", name);
        if (keyProperty != null)
            w.addAttribute("keyProperty", keyProperty);
        for (Map.Entry<String, Property<?>> e : ptyMap.entrySet()) {
            e.getValue().write(w, "property");
        }
        for (Map.Entry<String, Schema> e : nodes.entrySet()) {
            e.getValue().write(w, "node");
        }
        w.endElement();
    }

    @Override
    public Schema clone() {
        try {
            // Object.clone copies every field by reference, including parent, showInParent and
            // currentPosition. The two maps are then replaced with deep copies so the copy can be
            // edited independently.
            SchemaImpl s = (SchemaImpl) super.clone();
            s.nodes = CloneUtil.clone(s.nodes, Schema::clone);
            // Each property is rebuilt through its builder rather than shared with the original.
            s.ptyMap = CloneUtil.clone(s.ptyMap, p -> p.toBuilder().get());
            return s;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public void setShowTreeNodes(boolean showTreeNodes) {
        this.showTreeNodes = showTreeNodes;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Copies the other schema's property and node objects by reference, without assigning new
     * positions. Imported entries overwrite same-named ones and append after the existing ones. A
     * null schema is ignored; a non-SchemaImpl argument fails the cast.
     */
    public void importSchema(Schema s) {
        if (s != null) {
            ptyMap.putAll(((SchemaImpl) s).ptyMap);
            nodes.putAll(((SchemaImpl) s).nodes);
        }
    }

    public void removeProperties(Predicate<Property<?>> predicate) {
        // Iterates over a snapshot array so entries can be removed from the map during the loop
        // without a ConcurrentModificationException.
        Property<?>[] props = ptyMap.values().toArray(new Property[0]);
        for (Property<?> prop : props) {
            if (predicate.test(prop)) {
                ptyMap.remove(prop.getName());
            }
        }
    }
}
