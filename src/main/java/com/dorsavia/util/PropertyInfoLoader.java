/*
 * Reads property definitions from XML resources into a map keyed by name and serves them as
 * PropertyInfo objects. The constructor loads each path through loadResource. There, the IXS parse
 * uses PIListBuilder to send property and node elements to Builder and NodeBuilder and to drop all
 * other elements. loadResource then replaces the name-only requiredWith and requiredWithout
 * targets with the loaded definitions, and each loaded PropertyInfo receives this loader's
 * getPropertyInfo as its accessor, so all definitions look each other up through the one map.
 */
package com.dorsavia.util;

import com.dorsavia.io.Files;
import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXS;
import com.dorsavia.ixs.parse.IXSBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.ixs.parse.builders.AttributeBuilder;
import com.dorsavia.ixs.parse.builders.NullBuilder;
import com.dorsavia.ixs.parse.builders.PropertiesBuilder;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.SAXException;

public class PropertyInfoLoader implements HasPropertyInfo {
    private static final Log log = Logging.deferred(PropertyInfoLoader.class);


    /**
     * Keyed by name only; aliases are not entries. A later resource that defines the same name
     * replaces the earlier definition.
     */
    private final Map<String, PropertyInfo> map = new HashMap<String, PropertyInfo>();
    /**
     * Resources that are not on the file system are looked up through this class's
     * getResourceAsStream.
     */
    private final Class<?> owner;

    /**
     * A path that fails to load is reported and skipped, so the loader may end up with some or
     * none of the definitions instead of failing construction.
     */
    public PropertyInfoLoader(Class<?> owner, String... paths) {
        this.owner = owner;
        for (String path : paths) {
            try {
                loadResource(path);
            } catch (Exception e) {
                if (log == null) {
                    System.err.println("Could not load resource " + path + ", the properties descriptions, valid values and types will be missing in log messages: " + e);
                    e.printStackTrace(System.err);
                } else {
                    log.warn("Could not load resource " + path + ", the properties descriptions, valid values and types will be missing in log messages: " + e, e);
                }
            }
        }
    }

    /**
     * Lookup order is the file system path first, then a resource relative to owner, then, for
     * paths starting with /resources, the same resource without that prefix; for example,
     * /resources/pty.xml is retried as /pty.xml. No match throws RuntimeException, and the stream
     * is closed after parsing.
     */
    public void loadResource(String path) throws SAXException, IOException {
        InputStream in = null;
        if (new File(path).exists()) {
            in = Files.open(path);
        }
        if (in == null) {
            in = owner.getResourceAsStream(path);
        }
        if (in == null && path.startsWith("/resources")) {
            path = path.substring("/resources".length()); // removes resources
            in = owner.getResourceAsStream(path);

        }

        if (in == null) {
            throw new RuntimeException("Resource not found: " + path);
        }
        try {
            for (PropertyInfo pi : IXS.parse(in, new PIListBuilder())) {
                // Lets each definition look up other definitions by name through this loader.
                pi.setAccessor(this::getPropertyInfo);
                map.put(pi.getName(), pi);
            }
        } finally {
            in.close();
        }

        // handles required with/without and any hierarchies
        for (Map.Entry<String, PropertyInfo> entry : map.entrySet()) {
            // The pass covers the whole map, including definitions from earlier loads, and
            // setValue only replaces values, which HashMap allows during entrySet iteration. The
            // name-only targets built by Builder are replaced with whatever reqdWith or
            // reqdWithout returns when that name is loaded; unknown names are logged and left as
            // they are.
            PropertyInfo pi = entry.getValue();
            PropertyInfo with = pi.requiredWith;
            if (with != null) {
                if (map.containsKey(with.getName())) {
                    entry.setValue(pi.reqdWith(map.get(with.getName())));
                } else {
                    log.warn("RequiredWith property '%s' does not exists: cannot fill in '%s'.", with, pi);
                }
            }

            // process requiredWithout
            PropertyInfo without = pi.requiredWithout;
            if (without != null) {
                if (map.containsKey(without.getName())) {
                    entry.setValue(pi.reqdWithout(map.get(without.getName())));
                } else {
                    log.warn("RequiredWithout property '%s' does not exists: cannot fill in '%s'.", without, pi);
                }
            }
        }
    }

    /**
     * Unlike getPropertyInfo, this method treats an unknown name as an error.
     */
    public PropertyInfo get(String propertyName) {
        PropertyInfo res = getPropertyInfo(propertyName);
        if (res != null) {
            return res;
        }
        throw new IllegalArgumentException("Property not defined: '" + propertyName + "'");
    }

    /**
     * An unknown name yields a new required definition with a null description and default instead
     * of an error.
     */
    public PropertyInfo required(String propertyName) {
        PropertyInfo res = getPropertyInfo(propertyName);
        if (res != null) {
            return res;
        }
        return new PropertyInfo(propertyName, true, null, null, null);
    }

    /**
     * The loaded definition wins over defaultValue. A differing Java default is logged only when
     * Python.not(getSysdef()) is true, and an unknown name yields a new optional definition that
     * carries defaultValue.
     */
    public PropertyInfo get(String propertyName, String defaultValue) {
        PropertyInfo res = getPropertyInfo(propertyName);
        if (res != null) {
            if (Python.not(res.getSysdef()) && !CompareUtils.equals(defaultValue, res.getDefaultValue())) {
                log.warn("Inconsistent default value found in property %s: %s (java) != %s (XML)", res, defaultValue, res.getDefaultValue());
            }
            return res;
        }
        return new PropertyInfo(propertyName, false, null, null, defaultValue);
    }

    /**
     * Returns a new array on each call, in HashMap order.
     */
    @Override
    public PropertyInfo[] getPropertyInfo() {
        return map.values().toArray(new PropertyInfo[0]);
    }

    /**
     * Returns null for an unknown name; aliases are not looked up.
     */
    @Override
    public PropertyInfo getPropertyInfo(String propertyName) {
        return map.get(propertyName);
    }

    /**
     * Turns one property element into a PropertyInfo. option children are parsed as Properties,
     * and every other child is handed to an AttributeBuilder under its own name.
     */
    public static class Builder extends AbstractBuilder<PropertyInfo> {

        @Override
        public IXSBuilder<?> getSubBuilder(IXSReadContext context, String name) {
            if (name.equals("option")) {
                return new PropertiesBuilder();
            }
            return new AttributeBuilder(name, context);
        }

        @Override
        public PropertyInfo getInstance(IXSReadContext c) throws Exception {
            // required falls back to mandatory and then to false, and defaultValue falls back to
            // default. The description has its whitespace runs collapsed. Each call whose result
            // is assigned back to dpi keeps the returned object, so later steps build on it.
            PropertyInfo dpi = new PropertyInfo(c.getAttribute("name"), c.getBooleanAttribute("required", c.getBooleanAttribute("mandatory", false)),
                    PropertyInfoLoader.removeSpaces(c.getAttribute("description", null)), //FIXME: should not need #removeSpaces -- fix xml instead!  
                    null,
                    c.getAttribute("defaultValue", c.getAttribute("default", null)));

            //sysprop def
            String sysdef = c.getAttribute("sysdef", c.getAttribute("syspropdef", "false"));
            // "true" enables the system-property default with no argument. "false", also the value
            // used when neither sysdef nor syspropdef is set, leaves it off. Any other text is
            // passed to sysdef(String).
            if ("true".equalsIgnoreCase(sysdef)) {
                dpi = dpi.sysdef();
            } else if ("false".equalsIgnoreCase(sysdef)) {
                //leave it as it is
            } else {
                dpi = dpi.sysdef(sysdef);
            }
            if (c.getBooleanAttribute("private", false)) {
                dpi.setPrivate(true);
            }
            if (c.getBooleanAttribute("suffixable", false)) {
                dpi.setSuffixable(true);
            }

            String enabledIf = c.getAttribute("enabledIf", null);

            if (enabledIf != null) {
                dpi.enabledIf(enabledIf);
            }

            String aliases = c.getAttribute("aliases", null);
            if (aliases != null) {
                dpi = dpi.aliases(ParseUtils.splitParams(aliases));
            }
            if (c.hasAttribute("maxLength")) {
                dpi = dpi.maxLength(c.getIntAttribute("maxLength"));
            }
            boolean deprecated = c.getBooleanAttribute("deprecated", false);
            if (deprecated) {
                dpi = dpi.deprecated();
            }
            // An unresolvable type is only logged, and the definition keeps its previous type.
            String type = c.getAttribute("type", null);
            if (type != null) {
                try {
                    dpi = dpi.type(PropertyType.resolve(type));
                } catch (Exception ex) {
                    log.warn("Unknown '%s' property type: %s", dpi.getName(), type);
                }
            }
            // Only the target name is known at this point, so a name-only string definition from
            // PropertyInfo.PIB is stored; loadResource later replaces it with the loaded
            // definition.
            if (c.hasAttribute("requiredWith")) {
                dpi = dpi.reqdWith(PropertyInfo.PIB.str(c.getAttribute("requiredWith")));
            }
            if (c.hasAttribute("requiredWithout")) {
                dpi = dpi.reqdWithout(PropertyInfo.PIB.str(c.getAttribute("requiredWithout")));
            }
            if (c.hasAttribute("indicativeChoices")) {
                dpi = dpi.setIndicativeChoices(c.getBooleanAttribute("indicativeChoices"));
            }
            // Each option element adds its value property as a choice, in document order.
            for (Object o : c.getObjects("option")) {
                Properties info = (Properties) o;
                dpi = dpi.addChoice(info.getProperty("value"));
            }

            return dpi;
        }

    }

    /**
     * Reuses Builder for node elements with the type forced to object; description is the only
     * child element it reads.
     */
    static final class NodeBuilder extends Builder {
        // a node is handled like a property with type "object"

        @Override
        public IXSBuilder<?> getSubBuilder(IXSReadContext context, String name) {

            // needs to be handled: description
            if (name.equals("description")) {
                return new AttributeBuilder(name, context);
            }

            // all other fields are ignored
            return new NullBuilder();
        }

        @Override
        public PropertyInfo getInstance(IXSReadContext c) throws Exception {
            // Set before super.getInstance reads the type attribute, so that method sees object as
            // the type.
            c.setAttribute("type", "object");
            return super.getInstance(c);
        }
    }

    /**
     * Root builder for a definition file: it maps element names to child builders and collects
     * their results into one list.
     */
    final static class PIListBuilder extends AbstractBuilder<List<PropertyInfo>> {

        private PIListBuilder() {
            register("property", new Builder());
            register("node", new NodeBuilder());
            // these elements are parsed but ignored
            register("javadoc", new NullBuilder());
            register("constant", new NullBuilder());
        }

        // used as a fallback for unknown keys => unknown keys will be ignored
        @Override
        public IXSBuilder<?> getSubBuilder(IXSReadContext context, String name) {
            // Names without a registered builder get a NullBuilder, so unknown elements are
            // skipped instead of failing the parse.
            IXSBuilder<?> sb = super.getSubBuilder(context, name);
            if (sb == null) {
                sb = new NullBuilder();
            }
            return sb;
        }

        @Override
        public List<PropertyInfo> init(IXSReadContext ctx) throws Exception {
            return new ArrayList<PropertyInfo>(50);
        }

        // only property (or node) objects are collected
        // all others will be ignored, unhandled
        @Override
        public void objectCreated(IXSReadContext ctx, String name, Object object) throws Exception {
            // Results from javadoc, constant and unknown elements are dropped here. Only property
            // and node results are kept, in document order.
            if ("property".equals(name) || "node".equals(name)) {
                get(ctx).add((PropertyInfo) object);
            }

        }
    }

    /**
     * Collapses each run of whitespace, line breaks included, to one space without trimming; for
     * example, "a\n   b" becomes "a b". null stays null.
     */
    private static String removeSpaces(String string) {
        if (string == null) return null;
        return string.replaceAll("\\s+", " ");
    }

}
