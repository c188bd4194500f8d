/*
 * In-memory config node that keeps its properties in insertion order as name-to-Wrapper entries
 * and its children as ordered lists per node name. Comments are stored per property in a map
 * created on first use. Every mutator calls checkNotFrozen first. addNode never stores the node it
 * is given and copies that node's content into a fresh child owned by this node instead.
 * dumpInto(Config, ConfigInspector) copies CDATA, properties and children into another config and
 * can pass each value through an inspector.
 */
package com.dorsavia.fmk2.util.cfg;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.util.PropUtils;
import com.dorsavia.xml.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

public class ConfigImpl extends AbstractConfig {

    /**
     * Insertion order is kept so that output without a schema lists properties in the order they
     * were set; set and setText remove the entry rather than storing a null value.
     */
    private final Map<String, Wrapper> properties;

    /**
     * Children are grouped by node name in order of first appearance, so all nodes of one name
     * stay together.
     */
    private final Map<String, List<ConfigImpl>> nodes;
    
    /**
     * Stays null until the first non-null comment is set, so readers must handle a missing map.
     */
    private Map<String, String> comments;
    
    public ConfigImpl(String name) {
        this();
        setName(name);
    }
    
    public ConfigImpl() {
        properties = new LinkedHashMap<>();
        nodes = new LinkedHashMap<>();
    }
    
    /**
     * The capacity only presizes the property map, and clone uses it.
     */
    public ConfigImpl(int capacity) {
        properties = new LinkedHashMap<>(capacity);
        nodes = new LinkedHashMap<>();
    }
    
    @Override
    public void setSchema(Schema schema) {
        checkNotFrozen();
        super.setSchema(schema);
        if (schema != null) {
            // Each child takes the sub-schema that matches its node name, and children with no
            // matching sub-schema keep the schema they already had.
            nodes.forEach((name,list) -> {
                Schema node = schema.getNode(name);
                if (node != null)
                    list.forEach(n -> n.setSchema(node));
            });
        }
    }
    
    @Override
    public void setCodec(PropertyCodec codec) {
        checkNotFrozen();
        super.setCodec(codec);
        // The codec is pushed to every child, and their own setCodec carries it further down.
        nodes.forEach((name,list) -> {
            list.forEach(n -> n.setCodec(codec));
        });
    }

    @Override
    protected String getAsString0(String property) {
        Wrapper wrapper = properties.get(property);
        return (wrapper == null) ? null : wrapper.value;
    }
    
    @Override
    public void addNode(String nodeName, Config node) {
        checkNotFrozen();

        // The new child gets this node as its parent and this node's codec before any content is
        // copied into it.
        ConfigImpl n = new ConfigImpl(nodeName);
        n.setParent(this);
        n.setCodec(codec);
        
        Schema schema = node.getSchema();
        // A schema on the given node takes precedence, and otherwise the child schema is looked up
        // by name in this node's schema.
        if (schema == null && this.schema != null)
            schema = this.schema.getNode(nodeName);
        
        // When a node is declared to occur at most once, existing nodes of that name are dropped
        // first, so adding one replaces the old node instead of appending.
        if (schema != null && schema.getMaxCardinality() == 1)
            removeNodes(nodeName);
        n.setSchema(schema);
        n.setCData(node.getCData());
        node.dumpInto(n);
        nodes.computeIfAbsent(nodeName, name -> new ArrayList<>()).add(n);
    }
    
    @Override
    public List<Config> getNodes(String name) {
        // Returns a new list, so callers can change it without touching the stored children, and
        // an unknown name gives an empty list.
        List<Config> res = new ArrayList<>();
        List<ConfigImpl> nodes = this.nodes.get(name);
        if (nodes != null && !nodes.isEmpty())
            res.addAll(nodes);
        return res;
    }
    
    @Override
    public boolean removeNodes(String name) {
        checkNotFrozen();
        return nodes.remove(name) != null;
    }
    
    @Override
    public boolean isEmpty() {
        return properties.isEmpty() && nodes.isEmpty();
    }

    @Override
    public Config remove(Property<?> pty) {
        checkNotFrozen();
        properties.remove(pty.getName());
        return this;
    }
    
    @Override
    public Config remove(String pty) {
        checkNotFrozen();
        properties.remove(pty);
        return this;
    }

    @Override
    public Config set(String pty, String value) {
        checkNotFrozen();
        if (value != null) {
            // A null value removes the property, so set(name, null) unsets it; plain values are
            // marked as non-text and may be written as XML attributes.
            properties.put(pty, new Wrapper(pty, value, false));
        }
        else
            properties.remove(pty);
        return this;
    }

    @Override
    public void setText(String propertyName, String val) {
        checkNotFrozen();
        if (val != null) {
            properties.put(propertyName, new Wrapper(propertyName, val, true));
        }
        else
            properties.remove(propertyName);
    }
    
    @Override
    public Map<String, String> toStringMap() {
        HashMap<String,String> res = new HashMap<>(properties.size());
        properties.forEach((k,v) -> res.put(k, v.value));
        return res;
    }
    
    @Override
    public void dumpAttributes(XMLWriter w) {
        ArrayList<Wrapper> tagProperties = new ArrayList<>();
        ArrayList<Wrapper> attrProperties = new ArrayList<>();
        
        properties.forEach((k,wrapper) -> {
            if (wrapper != null) {
                // A property becomes an attribute only when tags are not forced, it is not text
                // and it has no comment, because an attribute cannot carry a comment.
                if (!forcePropertyTags && !wrapper.isText() && getComment(k) == null) {
                    attrProperties.add(wrapper);
                }
                else
                    tagProperties.add(wrapper);
            }
        });
        // With a schema, both groups follow the schema's property order; without one, they keep
        // insertion order.
        if (schema != null) {
            SchemaPropComparator comparator = new SchemaPropComparator(schema);
            tagProperties.sort(comparator);
            attrProperties.sort(comparator);
        }
        try {
            // Attributes are written before any child element because they belong to the open
            // start tag.
            for (Wrapper wr : attrProperties) {
                w.addAttribute(wr.name, wr.value);
            }
            tagProperties.forEach(wr -> {
                if (wr.isText)
                    dumpTextProperty(w, wr);
                else
                    dumpProperty(w, wr);
            });
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    private void dumpProperty(XMLWriter w, Wrapper wr) {
        try {
            // The property is written as a "property" element whose single attribute holds the
            // property's name and value, with the comment as its text.
            w.startElement("property");
            w.addAttribute(wr.name, wr.value);
            String comment = getComment(wr.name);
            if (comment != null) {
                w.addText(comment);
            }
            w.endElement();
        }
        catch(IOException ex) {
            throw ExceptUtils.rethrow(ex);
        }
    }

    private void dumpTextProperty(XMLWriter w, Wrapper wr) {
        try {
            w.startElement(wr.name);
            // Names that look like passwords are written as "[hidden]" instead of their value.
            if (PropUtils.isPassword(wr.name)) {
                w.addText("[hidden]");
            }
            else
                w.addText(wr.value);
            w.endElement();
        }
        catch(IOException ex) {
            throw ExceptUtils.rethrow(ex);
        }
    }
    
    @Override
    public String getComment(String property) {
        return (comments == null) ? null : comments.get(property);
    }
    
    @Override
    public void setComment(String property, String comment) {
        checkNotFrozen();
        // A null comment removes any existing entry, and the map is created only when a comment is
        // actually stored.
        if (comment != null) {
            if (comments == null) {
                comments = new Hashtable<>();
            }
            comments.put(property, comment);
        }
        else if (comments != null) {
            comments.remove(property);
        }
    }
    
    @Override
    public Stream<Config> streamNodes(String name) {
        List<ConfigImpl> configs = nodes.get(name);
        if (configs == null)
            return Stream.empty();
        else
            return configs.stream().map(n -> n);
    }
    
    @Override
    public List<Config> getAllNodes() {
        // Children of all names are flattened in name order and then in list order; the capacity
        // is only a guess at the size.
        ArrayList<Config> res = new ArrayList<>(nodes.size()*2);
        nodes.values().forEach(res::addAll);
        return res;
    }
    
    @Override
    public void dumpNodes(XMLWriter w) {
        nodes.forEach((n,l) -> l.forEach(c -> c.dumpInto(w, n)));
    }
    
    @Override
    public Iterable<String> propertyNames() {
        Set<String> keys = properties.keySet();
        // With a schema, a sorted copy is returned; without one, the live key set is returned and
        // shows later changes.
        if (schema != null) {
            ArrayList<String> list = new ArrayList<>(keys);
            SchemaPropComparator comp = new SchemaPropComparator(schema);
            list.sort(comp::compare);
            return list;
        }
        else
            return keys;
    }
    
    @Override
    public void dumpInto(Config cfg, ConfigInspector inspector) {
        String text = getCData();
        if (text != null)
            cfg.setCData(text);
        dumpProperties(cfg, inspector);
        // CDATA is copied first, then properties, then children.
        dumpNodes(cfg, inspector);
    }
    
    public void dumpNodes(Config cfg, ConfigInspector inspector) {
        nodes.forEach((nodeName, nodeList) -> {
            nodeList.forEach(node -> {
                // Each child is first copied recursively, with the inspector, into a fresh node
                // that carries the child's schema, and cfg.addNode then takes its content from
                // that copy.
                ConfigImpl newNode = new ConfigImpl(nodeName);
                newNode.setSchema(node.getSchema());
                node.dumpInto(newNode, inspector);
                cfg.addNode(nodeName, newNode);
            });
        });
    }
    
    @Override
    public void dumpProperties(Config cfg, ConfigInspector inspector) {
        properties.forEach((k,v) -> {
            Property<?> def = getPropertyDef(k);
            String value = v.value;
            if (inspector != null) {
                // A property with a definition goes to the definition-aware inspect overload, and
                // any other property passes only its name and value.
                if (def != null)
                    value = inspector.inspect(this, def, value);
                else
                    value = inspector.inspect(k, value);
            }
            // Without a definition, the text flag is kept so the copy renders the same way; with a
            // definition, the value is set through it.
            if (def == null) {
                if (v.isText)
                    cfg.setText(k, value);
                else
                    cfg.set(k, value);
            }
            else
                def.set(cfg, value);
            // The comment is copied even when it is null, which clears any existing comment on a
            // ConfigImpl target.
            cfg.setComment(k, getComment(k));
        });
    }

	@Override
	public Config clone() {
		// The map is presized to 1.4 times the property count, so 10 properties give a capacity of
		// 14.
		ConfigImpl c = new ConfigImpl((int)(properties.size()*1.4));
		// The clone starts unfrozen so the setters and addNode calls below pass checkNotFrozen
		// even when this node is frozen.
		c.frozen = false;
		c.setSchema(schema);
		c.setCodec(codec);
		c.setName(name);
        c.setCData(getCData());
		// Wrapper entries are shared between the two nodes, and their fields are final; the
		// comments get a map of their own.
		c.properties.putAll(properties);
		if (this.comments != null)
			c.comments = new Hashtable<>(comments);
		c.forcePropertyTags = this.forcePropertyTags;
		nodes.forEach((n,l) -> {
			l.forEach(node -> {
				// Children are cloned deeply, and addNode then copies each clone again under this
				// clone as parent.
				c.addNode(n, node.clone());
			});
		});
		return c;
	}
	
	public int getAttributeCount() {
		// Counts all properties, including text properties that are written as elements.
		return properties.size();
	}
	
    
	/**
	 * Wraps the value for a property and determines if the property is an attribute
	 * or a sub element
	 * 
	 */
	static class Wrapper {
		final String name;
		private final boolean isText;
		private final String value;
		
		Wrapper(String name, String value, boolean isText) {
			this.name = name;
			// Null values are rejected here, and set and setText remove the entry instead of
			// creating a wrapper for null.
			this.value = Objects.requireNonNull(value);
			this.isText = isText;
		}
		
		public boolean isText() {
			return isText;
		}
		
		@Override
		public String toString() {
			return name + "=" + value;
		}
	}
}
