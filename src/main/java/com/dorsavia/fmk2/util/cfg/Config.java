package com.dorsavia.fmk2.util.cfg;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dorsavia.fmk2.config.util.ConfigSerializer;
import com.dorsavia.fmk2.util.cfg.util.JsonConfigParser;
import com.dorsavia.io.Files;
import com.dorsavia.util.Python;
import com.dorsavia.xml.ToXML;
import com.dorsavia.xml.XMLWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.w3c.dom.Element;

/**
 * Represents a config instance, that is, a config file. <br>
 * Following limitations exist on the structure of the configuration :
 * 
 * <ul>
 * <li>The configuration contains nested elements and properties.</li>
 * <li>A config file forms a tree of configuration nodes and always starts with
 * a root element. <br>
 * In order to reduce the size of the tree, we use the following conventions : 
 * <ul>
 * <li>A configuration element may contain a list of nodes.</li>
 * <li>The configuration elements are not allowed to be interleaved (e.g. <nodeA></> <nodeB></> <nodeA></>).
 *      In other words, all nodes of type nodeA appear together and no elements of type nodeB appear 
 *      before/in between these.</li>
 * </ul>
 * </li>
 * <li>Each node in the tree can contain an optional list of properties.
 * Properties are key-value pairs, where the value is stored as a String. <br>
 * The key cannot be hierarchical. <br>
 * For each element, the properties defined there must be unique, i.e, each
 * property appears at most once per node.</li>
 * </ul>
 * 
 *
 */
@JsonSerialize(using = ConfigSerializer.class)
@JsonDeserialize(using = JsonConfigParser.class) 
public interface Config {
    
    String getName();
    
    /**
     * @return the parent part of this config element, if any. Top-level config object returns null.
     */
    Config getParent();
    
    Config getNode(String name);
    
    String getComment(String property);
    
    void setComment(String property, String comment);
    
    /**
     * Returns the nested node in the config.
     * 
     * @param name
     * @param create
     *            if node doesn't exist and create is true, noe is created and
     *            added. <br>
     *            If true, the method never returns null.
     */
    Config getNode(String name, boolean create);
    
    /**
     * Builds the stream from getNodes, so it walks whatever list that method returns.
     */
    default Stream<Config> streamNodes(String name) {
        return getNodes(name).stream();
    }
    
    List<Config> getAllNodes();
    
    List<Config> getNodes(String name);
    
    default List<Config> getNodes(Schema schema) {
        return getNodes(schema.getName());
    }
    
    /**
     * Returns the nested nodes in the config starting with the given index (0 based)
     */
    List<Config> getNodes(String name, int from);

    List<Config> getNodes(String name, int from, int to);
    
    String getString(String name);
    
    boolean getBoolean(String name);

    String getString(String name, String deflt);
    
    int getInt(String name);
    
    long getLong(String name);

    double getDouble(String name);
    
    char getChar(String name);
    
    File get(FilePty pty);
    
    String get(TextPty pty);
    
    String get(StringPty pty);
    
    String get(PasswordPty pty);
    
    String get(StringPty pty, String deflt);
    
    char get(CharPty pty);
    
    int get(IntPty pty);
    
    double get(DoublePty pty);
    
    long get(LongPty pty);
    
    long get(SizePty pty);
    
    long get(DurationPty pty);
    
    boolean get(BoolPty pty);
    
    /**
     * Falls back to the property default when the value is unset.
     */
    default String[] get(ListPty pty)
    {
        return get(pty, true);
    }
    
    String[] get(ListPty pty, boolean useDefault);
    
    TimeZone get(TimeZonePty pty);
    
    boolean isSet(Property<?> pty);
    
    boolean isSet(String pty);
    
    Config remove(Property<?> pty);
    
    Config remove(String pty);

    Config set(Property<?> pty, String value);
    
    Config set(String pty, String value);
    
    Map<String,String> toStringMap();
    
    Properties toProperties();
    
    String toString();
    
    String toXML(String rootName);
    
    default String toXML() {
        return toXML(getName());
    }
    
    /**
     * Serialized through ConfigSerializer, bound by the annotation on this interface. The checked
     * exception is rethrown unchecked.
     */
    default String toJSON() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException ex) {
            // should never happen
            throw new RuntimeException(ex);
        }
    }
    
    void dumpInto(XMLWriter w, String nodeName);
    
    void dumpAttributes(XMLWriter w);
    
    void dumpNodes(XMLWriter w);
    
    void check(Property<?> pty);
    
    boolean isEnabled(Property<?> pty);
    
    default String getText(String propertyName) {
        return getString(propertyName);
    }
    
    void setText(String name, String text);
    
    <T, U extends T> Collection<T> getNodesAs(String name, Class<U> type);
    
    void addNode(String name, Config node);
    
    void addNode(String name, ToXML node);
    
    Iterable<String> propertyNames();
    
    @Deprecated
    void dumpInto(Element element);
    
    /**
     * A null inspector copies values unchanged.
     */
    default void dumpInto(Config cfg) {
        dumpInto(cfg, null);
    }
    
    /**
     * Copies this node's CData, properties, comments and child nodes into cfg. Each value passes
     * through inspector when one is given.
     */
    void dumpInto(Config cfg, ConfigInspector inspector);
    
    default void dumpProperties(Config cfg) {
        dumpProperties(cfg, null);
    }
    
    void dumpProperties(Config cfg, ConfigInspector inspector);
    
    Properties toProperties(String ... propertyNames);
    
    void setSchema(Schema schema);
    
    void setName(String name);
    
    Property<?> getPropertyDef(String propertyName);
        
    Config clone();
    
    Schema getSchema();

    /**
     * Drops every node with this name, then re-adds the given nodes through addNode in iteration
     * order.
     */
    default void replaceNodes(String name, Iterable<Config> nodes) {
        removeNodes(name);
        for (Config node : nodes) {
            addNode(name, node);
        }
    }

    boolean removeNodes(String name);
    
    /**
     * Removes the nodes whose values equal those of every property set on criteria. An unset value
     * only matches an unset one. A node is kept as soon as one value differs. With criteria
     * {id=7}, nodes id=7 and id=8 leave only id=8. Criteria without properties removes every node
     * of that name.
     */
    default void removeNodeMatching(String name, Config criteria) {
        ArrayList<Config> remaining = new ArrayList<>();
        List<Config> old = getNodes(name);
        for (Config n : old) {
            for (String p : criteria.propertyNames()) {
                if (!Objects.equals(n.getString(p), criteria.getString(p))) {
                    remaining.add(n);
                    break;
                }
            }
        }
        // The node list is rebuilt only when at least one node matched.
        if (old.size() != remaining.size()) {
            replaceNodes(name, remaining);
        }
    }
    
    /**
     * Written as UTF-8, with "Config" as the fallback root name. I/O failures are rethrown
     * unchecked.
     */
    default void saveAsXml(File file) {
        try {
            Files.store(file, toXML(Python.or(getName(), "Config")).getBytes("UTF-8"));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    boolean isEmpty();

    String getCData();
    
    void setCData(String cdata);
    
    String getErrors();
    
    void setErrors(String errors);
    
    void forcePropertyTags(boolean force);
    
    /**
     * Once frozen, the mutators of ConfigImpl fail through checkNotFrozen.
     */
    void freeze();
    
    boolean isFrozen();
    
    PropertyCodec getCodec();
    
    void setCodec(PropertyCodec codec);
}
