/*
 * Keeps configuration properties in a raw map whose values are plain strings, TextEntry wrappers
 * from setText, lists of child Config nodes from addNode, or nested maps. Each export method
 * (toProperties, toStringMap, toJSON, the XML dumps, dumpProperties, dumpInto) sorts values by
 * these runtime kinds. XML output splits them so that attributes carry plain values and elements
 * carry lists, maps and text. When a namespace is given, the constructor stores the result of
 * PropUtils.filterNamespace instead of the given map, and toString prefixes the namespace.
 */
package com.dorsavia.fmk2.util.cfg;

import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.json.JSONBuilder;
import com.dorsavia.util.Check;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.PropUtils;
import com.dorsavia.xml.XMLWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Config implementation backed by {@link Map} data structure
 */
public class PtyConfig extends AbstractConfig {
    /**
     * Raw type because values may be String, TextEntry, List of Config, or Map. getInternalMap
     * returns this same reference, so changes made through it change this config.
     */
    private final Map info;
    private final String namespace;

    /**
     * Properties is a Hashtable, so a put with a null key or value would throw; set avoids null
     * values by removing the key instead.
     */
    public PtyConfig() {
        this(new Properties());
    }

    public PtyConfig(Map info) {
        this(info, null);
    }

    @SuppressWarnings({"CastToConcreteClass", "unchecked"})
    public PtyConfig(Map info, String namespace) {
        // A map that is not already a Properties is first copied into a new Properties, so the
        // caller's map is not the one passed to filterNamespace.
        if (namespace != null) {
            Properties p;
            if (info instanceof Properties)
                p = (Properties) info;
            else {
                p = new Properties();
                p.putAll(info);
            }
            info = PropUtils.filterNamespace(p, namespace);
        }
        this.info = Check.notNull("properties", info);
        this.namespace = namespace;
    }

    public static PtyConfig create(Object ... args) {
        return (PtyConfig) Configs.fill(new PtyConfig(), args);
    }

    /**
     * System.getProperties() is already a Properties, so it goes to filterNamespace without being
     * copied.
     */
    public static PtyConfig systemProps(String namespace) {
        return new PtyConfig(System.getProperties(), namespace);
    }


    @Override
    public Config remove(Property pty) {
        info.remove(pty.getName());
        return this;
    }

    @Override
    public Config remove(String pty) {
        info.remove(pty);
        return this;
    }

    @Override
    public boolean removeNodes(String name) {
        // Returns true whenever the key held any value, including a plain string, not only a node
        // list.
        return info.remove(name) != null;
    }

    @Override
    public boolean isEmpty() {
        return info.isEmpty();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Config set(String pty, String value) {
        // A null value clears the key, so set(name, null) is how a property is unset.
        if (value != null)
            info.put(pty, value);
        else
            info.remove(pty);
        return this;
    }

    /**
     * Loaded pairs are merged into the existing map, so keys already present are overwritten by
     * the stream's string values.
     */
    public void loadProperties(InputStream inputStream) throws IOException {
        Properties p = new Properties();
        p.load(inputStream);
        info.putAll(p);
    }

    @SuppressWarnings({"unchecked", "ObjectEquality"})
    @Override
    public void setText(String propertyName, String val) {
        // Wrapping in TextEntry lets the exports tell text from plain values; for example,
        // dumpNodes writes it as element text rather than as an attribute.
        info.put(propertyName, new TextEntry(val));
    }

    @Override
    public Iterable<String> propertyNames() {
        return info.keySet();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addNode(String nodeName, Config node) {
        validateChild(nodeName, node);
        // The first node under a name creates an ArrayList copy, because the list from
        // Arrays.asList is fixed-size and a later add would fail; later nodes append to that list.
        List<Config> nodes = (List) info.get(nodeName);
        if (nodes == null) {
            info.put(nodeName, new ArrayList<Config>(Arrays.asList(node)));
        } else {
            nodes.add(node);
        }
    }

    @Override
    public String getComment(String property) {
        // Comments are not stored: getComment always returns null and setComment discards its
        // input.
        return null;
    }

    @Override
    public void setComment(String property, String comment) {

    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Config> getNodes(String name) {
        // A nested map is wrapped in a new single-node PtyConfig on every call; a stored list is
        // returned as-is, so changing it changes this config; a missing name gives an empty list.
        Object obj = info.get(name);
        if (obj instanceof Map) {
            return Collections.singletonList((Config) new PtyConfig((Map) obj));
        }
        List<Config> nodes = (List<Config>) obj;
        if (nodes == null)
            nodes = Collections.emptyList();
        return nodes;
    }

    @Override
    protected String getAsString0(String property) {
        // Uses toString, so a TextEntry yields its text and a node list yields the list's own
        // string form.
        Object val = info.get(property);
        return val == null ? null : val.toString();
    }

    public Map<Object, Object> getInternalMap() {
        return info;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Properties toProperties() {
        Properties p = new Properties();
        // Only String values are copied directly; other values are copied only when isTextProperty
        // accepts the key, and then getText supplies their text. Node lists and maps are left out.
        for (Object o : info.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String key = (String) e.getKey();
            if (e.getValue() instanceof String) {
                p.setProperty(key, (String) e.getValue());
            } else if (isTextProperty(key)) {
                p.setProperty(key, getText(key));
            }
        }
        return p;
    }

    @Override
    public Map<String, String> toStringMap() {
        Map<String, String> p = new HashMap<>();
        for (Object o : info.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Object val = e.getValue();
            // Child node lists and nested maps are not string values.
            if (val != null && !(val instanceof List) && !(val instanceof Map))
                p.put(String.valueOf(e.getKey()), val.toString());
        }
        return p;
    }

    @SuppressWarnings("unchecked")
    @Override
    public String toJSON() {
        // Values go to JSONBuilder.add unchanged, so how TextEntry, list and map values appear in
        // the output depends on that builder.
        JSONBuilder b = new JSONBuilder(1024);
        b.startObject();
        for (Object o : info.keySet()) {
            String key = (String) o;
            Object val = info.get(key);
            b.add(key, val);
        }
        b.endObject();
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void dumpNodes(XMLWriter xml) {
        // XMLWriter throws IOException, which this method cannot declare, so it is rethrown as an
        // unchecked exception.
        try {
            for (Object o : info.keySet()) {
                String key = (String) o;
                Object val = info.get(key);
                // Node lists produce one element per entry, a nested map one element. Plain values
                // are written only by dumpAttributes.
                if (val instanceof List) {
                    List list = (List) val;
                    for (Object node : list) {
                        xml.startElement(key);
                        if (node instanceof Config) {
                            ((Config) node).dumpAttributes(xml);
                        } else {
                            // Node list entries that are not Config instances are treated as maps
                            // and wrapped so they can write their own attributes.
                            new PtyConfig((Map) node).dumpAttributes(xml);
                        }
                        xml.endElement();
                    }
                } else if (val instanceof Map) {
                    xml.startElement(key);
                    new PtyConfig((Map) val).dumpAttributes(xml);
                    xml.endElement();
                } else if (val instanceof TextEntry) {
                    xml.startElement(key);
                    xml.addText(((TextEntry) val).text);
                    xml.endElement();
                }
            }
        } catch (IOException e) {
            throw ExceptionUtils.asRuntime(e);
        }
    }

    @Override
    public void dumpAttributes(XMLWriter xml) {
        try {
            for (Object o : info.keySet()) {
                String key = (String) o;
                Object val = info.get(key);
                // Null values, node lists, nested maps and text entries are excluded here because
                // dumpNodes writes them as elements.
                if (val != null && !(val instanceof List) && !(val instanceof Map)
                        && !(val instanceof TextEntry)) {
                    xml.addAttribute(key, val);
                }
            }
        } catch (IOException e) {
            throw ExceptionUtils.asRuntime(e);
        }
    }

    @Override
    public String toString() {
        Properties p = toProperties();
        // Text properties are included through toProperties before PropUtils.hidePasswords renders
        // the string; with namespace "db" the result starts with "db.".
        String s = PropUtils.hidePasswords(p);
        if (namespace == null)
            return s;
        return namespace + "." + s;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void dumpProperties(Config cfg, ConfigInspector inspector) {
        // Copies only plain and text values; node lists and nested maps are skipped, unlike in
        // dumpInto.
        for (Object o : info.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String key = (String) e.getKey();
            Object val = e.getValue();

            if (val == null)
                continue;
            if (val instanceof TextEntry) {
                cfg.setText(key, ((TextEntry) val).text);
            } else if (val instanceof List || val instanceof Map) {
                continue;
            } else {
                cfg.set(key, String.valueOf(val));
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void dumpInto(Config cfg, ConfigInspector inspector) {
        // Copies everything dumpProperties copies, plus child nodes. Config entries in a list are
        // passed to addNode as the same instances, and maps are wrapped in a new PtyConfig.
        for (Object o : info.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String key = (String) e.getKey();
            Object val = e.getValue();

            if (val == null) {
                continue;
            } else if (val instanceof TextEntry) {
                cfg.setText(key, ((TextEntry) val).text);
            } else if (val instanceof List) {
                List vals = (List) val;
                for (Object nd : vals) {
                    if (nd instanceof Config)
                        cfg.addNode(key, (Config)nd);
                    else if (nd instanceof Map)
                        cfg.addNode(key, new PtyConfig((Map) nd));
                }
            } else if (val instanceof Map) {
                cfg.addNode(key, new PtyConfig((Map) val));
            } else {
                cfg.set(key, String.valueOf(val));
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public String getText(String propertyName) {
        Object v = info.get(propertyName);
        if (v instanceof TextEntry)
            return ((TextEntry)v).text;
        if (v instanceof String)
            return (String)v;
        return null;
    }

    @Override
    public Config clone() {
        // Built with dumpInto, so child Config nodes are added as the same instances and are
        // shared with this config rather than deep-copied.
        PtyConfig res = new PtyConfig();
        res.setName(name);
        dumpInto(res);
        return res;
    }

    /**
     * Compares and hashes by its text, so two entries holding equal text are equal; toString
     * returns the text, which getAsString0 and String.valueOf rely on.
     */
    private static class TextEntry {
        String text;

        public TextEntry(String text) {
            this.text = text;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TextEntry textEntry = (TextEntry) o;

            return text != null ? text.equals(textEntry.text) : textEntry.text == null;
        }

        @Override
        public int hashCode() {
            return text != null ? text.hashCode() : 0;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
