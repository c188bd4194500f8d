/*
 * Abstract base for configuration trees: subclasses supply raw string lookup through getAsString0,
 * child nodes and attribute output, and this class adds typed reads, schema checks, freezing and
 * XML rendering on top. Typed getters go through getAsString(Property, def, checkRequired,
 * useDefault), which tries the property name, then its aliases, applies emptyIsNull, checks
 * required-ness gated by enabledIf, and finally falls back to the property default and then the
 * caller default. Mutators call checkNotFrozen first, and freeze spreads down through getAllNodes.
 * toString copies the content into a fresh instance of the same class with password values masked
 * and renders that copy through toXML.
 */
package com.dorsavia.fmk2.util.cfg;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ParseUtils;
import com.dorsavia.util.PropUtils;
import com.dorsavia.xml.ToXML;
import com.dorsavia.xml.XMLWriter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

/**
 * Base class, taking care of node manipulation, while child classes are responsible for
 * property manipulations (XML vs. properties files, etc.)
 */
public abstract class AbstractConfig implements Config, Cloneable {

    private final static Log               log                                  = Logging.get(AbstractConfig.class);
    /**
     * Invisible code points (soft hyphen, zero-width characters, word joiner, byte order mark)
     * that toXML removes from its output.
     */
    private static final Pattern INVISIBLE_UNICODE_CHARACTERS_PATTERN = Pattern.compile(
        "[\\u00ad\\u180E\\u200B\\u200C\\u200D\\u2060\\uFEFF]");
    protected PropertyCodec                codec;
    /**
     * A null schema turns off unknown-name warnings, child validation and schema-based password,
     * text and single-tag detection.
     */
    protected Schema                       schema;                              // logs
    // a warning whenever
    // an unknown
    // property/node is
    // being set/added

    protected String                       name;                                // name
    // of
    // enclosing
    // node

    private Config                         parent;                              // enclosing
    // node
    // of the
    // current
    // tree
    // (root
    // element
    // has
    // parent==null)

    private String                         cData;
    private String                         errors;
    /**
     * Set by freeze and never cleared in this class; addNode, set(Property), setCData and
     * setErrors refuse changes once it is true.
     */
    protected boolean                      frozen;
    protected boolean                      forcePropertyTags;

    /**
     * The flag is set before recursing, and each child freezes its own subtree; with the base
     * getAllNodes this node is a leaf.
     */
    @Override
    public void freeze() {
    	frozen = true;
    	getAllNodes().forEach(Config::freeze);
    }

    @Override
    public boolean isFrozen() {
    	return frozen;
    }
    
    public void checkNotFrozen() {
    	if (frozen) {
    		throw new IllegalStateException("Frozen");
    	}
    }
    
    @Override
    public Schema getSchema() {
        return schema;
    }

    
    @Override
    public Config getParent() {
        return parent;
    }

    
    public void setParent(Config parent) {
        this.parent = parent;
    }

    
    /**
     * The base holds no children, so subclasses that store nodes must override this or freeze and
     * equals will not see them.
     */
    @Override
    public List<Config> getAllNodes() {
        return Collections.emptyList();
    }

    
    @Override
    public final List<Config> getNodes(String name, int min) {
        return getNodes(name, min, Integer.MAX_VALUE);
    }

    
    /**
     * Fewer than min matches throws, more than max only logs a warning, and the list is returned
     * unchanged either way.
     */
    @Override
    public List<Config> getNodes(String name, int min, int max) {
        List<Config> nodes = getNodes(name);
        checkMinMax(min, max, nodes, name);
        return nodes;
    }
    
    @Override
    public Property getPropertyDef(String name) {
    	return schema == null ? null : schema.get(name, false);
    }
    
    @Override
    public void addNode(String nodeName, ToXML xml) {
    	// The ToXML object is serialized to UTF-8 bytes and parsed back into a Config, so the node
    	// is added as a parsed copy.
    	checkNotFrozen();
    	XMLWriter w = XMLWriter.get("UTF-8");
    	try {
			xml.write(w, nodeName);
			byte[] msg = w.toBytes();
			addNode(nodeName, Configs.parseXml(msg, 0, msg.length));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }

    
    /**
     * Zero matches throws through checkMinMax; two or more only warn, and the first one is
     * returned.
     */
    @Override
    public final Config getNode(String name) {
        return getNodes(name, 1, 1).get(0);
    }

    
    /**
     * In non-strict mode a missing node yields null, and the first match is returned when there
     * are several.
     */
    @Override
    public Config getNode(String name, boolean strict) {
        if (strict) {
            return getNode(name);
        }

        List<? extends Config> nodes = getNodes(name, 0, Integer.MAX_VALUE);
        if (nodes.isEmpty()) {
            return null;
        }
        return nodes.get(0);
    }

    
    /**
     * Only a case-insensitive "true" is true; null, "yes" or "1" all give false.
     */
    @Override
    public boolean getBoolean(String property) {
        return "true".equalsIgnoreCase(getString(property));
    }

    
    @Override
    public String getString(String property) {
        return getAsString0(property);
    }

    
    @Override
    public String getString(String property, String defaultValue) {
        String val = getAsString0(property);
        return val == null ? defaultValue : val;
    }

    protected abstract String getAsString0(String property);

    
    /**
     * A missing value returns -1, the same result as a stored "-1"; getDouble and getLong use the
     * same sentinel.
     */
    @Override
    public int getInt(String property) {
        String val = getAsString0(property);
        return val == null ? -1 : ParseUtils.parseInt(val);
    }

    
    @Override
    public double getDouble(String property) {
        String val = getAsString0(property);
        return val == null ? -1 : Double.parseDouble(val);
    }

    
    @Override
    public long getLong(String property) {
        String val = getAsString0(property);
        return val == null ? -1L : Long.parseLong(val);
    }

    
    /**
     * Null or empty gives '?'; otherwise the first character, so "abc" gives 'a'.
     */
    @Override
    public char getChar(String property) {
        String val = getAsString0(property);
        return val == null || val.isEmpty() ? '?' : val.charAt(0);
    }

    
    @Override
    public String get(StringPty property) {
        return getAsString(property, null, true, true);
    }

    
    @Override
    public String get(PasswordPty property) {
        return getAsString(property, null, true, true);
    }

    
    /**
     * Skips the required check but still prefers the property default over def.
     */
    @Override
    public String get(StringPty property, String def) {
        return getAsString(property, def, false, true);
    }

    
    public String getAsString(final Property property) {
    	return getAsString(property, property.getDefaultValue(), true, true);
    }
    
    /**
     * No required check and no property default, so only an explicit value counts; "" counts only
     * when allowEmpty is set, and is already null if emptyIsNull applies.
     */
    @Override
    public boolean isSet(final Property property) {
        String s = getAsString(property, null, false, false);
        return s != null && (s.length() > 0 || property.getAllowEmpty());
    }

    /**
     * Raw lookup with no aliases: null and "" both count as unset.
     */
    @Override
    public boolean isSet(String property) {
        String s = getAsString0(property);
        return s != null && s.length() > 0;
    }

    /**
     * Because the required check runs before the default, a required and enabled property with no
     * value throws even if it declares a default. Example: property "port" with alias "p" and only
     * p=8080 stored gives "8080" and logs the alias at debug level.
     */
    public String getAsString(final Property<?> property, final String def, final boolean checkRequired, final boolean useDefault) throws MissingPropertyException {
        // TEXT properties are read through getText, while every other type is read through
        // getAsString0; aliases are always read through getAsString0.
        String val = property.getType() == PtyType.TEXT ? getText(property.getName()) : getAsString0(property.getName());
        if (val == null) { // try deprecated aliases
            // Aliases are tried in getAliases order, and the first non-null value wins.
            for (String alias : property.getAliases()) {
                val = getAsString0(alias);
                if (val != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Property '%s' is deprecated: please use %s=\"%s\" instead", alias, property.getName(), val);
                    }
                    break;
                }
            }
        }
        // Turning "" into null lets the required check and both default fallbacks treat an empty
        // value as missing.
        if(val != null && property.emptyIsNull() && val.isEmpty()){
       	 val = null;
       }
        if (val == null && checkRequired) {
            checkRequired(property);
        }
        if (val == null && useDefault) {
            val = property.getDefaultValue();
        }
        if (val == null) {
            val = def;
        }
        return val;
    }

    /**
     * Throws only when the property is required and its enabledIf condition holds, so a disabled
     * required property can be absent.
     */
    private void checkRequired(final Property<?> property) {
        if (property == null) {
            return;
        }
        boolean required = property.isRequired() && isEnabled(property);
        if (required) {
            throw new MissingPropertyException("Property '" + property + "' missing in " + this);
        }
    }

    @Override
    public boolean isEnabled(final Property<?> property) {
        final String rc = property.getEnabledIf();
        if (rc != null) {
            return evaluateCondition(rc);
        }
        return true;
    }

    /**
     * Syntax is an optional leading '!' followed by either a bare name (truthiness test) or
     * name=v1|v2 (membership test); c must be non-empty. A name known to the schema is read
     * through its Property, otherwise through getString.
     */
    private boolean evaluateCondition(String c) {
        final boolean negate = c.charAt(0) == '!';
        if (negate) {
            c = c.substring(1);
        }
        final int pos = c.indexOf('=');
        if (pos == -1) {
        	final Property<?> other = schema != null ? schema.get(c) : null;
        	final String value = other != null ? other.getString(this) : getString(c);
        	
			// Bare form: any non-null value other than "false", including "", is true. "!debug" is
			// true when debug is missing or exactly "false".
			if(negate) {
				return (value == null || "false".equals(value));
			}
			return (value != null && !"false".equals(value));
        }
        
        final String otherPty = c.substring(0, pos).trim();
        final Property<?> other = (schema != null) ? schema.get(otherPty) : null;
        final String value = (other != null) ? other.getString(this) : getString(otherPty);
        
        // Only the whole right-hand side is trimmed, so the alternatives in "mode=a|b" are matched
        // exactly as written between the '|' signs.
        final String[] expectingOneOf = c.substring(pos + 1).trim().split("\\|");

        // Membership XOR negate: "mode=a|b" is true for mode=b, and "!mode=a|b" is true for mode=c
        // or a missing mode.
        return Arrays.asList(expectingOneOf).contains(value) != negate;
    }

    @Override
    public File get(FilePty property) {
        return property.toFile(getAsString(property));
    }

    @Override
    public int get(IntPty property) {
        return property.toInt(getAsString(property));
    }


    @Override
    public double get(DoublePty property) {
        return property.toDouble(getAsString(property));
    }

    @Override
    public long get(LongPty property) {
        return property.toLong(getAsString(property));
    }

    @Override
    public long get(SizePty property) {
        return property.toSize(getAsString(property));
    }

    @Override
    public long get(DurationPty property) {
        return property.toDuration(getAsString(property));
    }

    @Override
    public boolean get(BoolPty property) {
        return property.toBoolean(getAsString(property));
    }

    
    @Override
    public String[] get(final ListPty pty, final boolean strict) {
        // Strict reads check required-ness; non-strict reads skip that check but still fall back
        // to the list default.
        if (strict) {
            return pty.toArray(getAsString(pty));
        }
        return pty.toArray(getAsString(pty, pty.defaultValue, false, true));
    }

    @Override
    public TimeZone get(final TimeZonePty pty) {
    	return pty.toTimeZone(getAsString(pty));
    }
    
    @Override
    public char get(CharPty pty) {
        return pty.toChar(getAsString(pty));
    }

    /**
     * Called only for its side effect: it throws MissingPropertyException when a required, enabled
     * property has no value.
     */
    @Override
    public void check(Property property) {
        getAsString(property);
    }

    /**
     * Each child node is wrapped through a public constructor that takes a Config; reflection
     * failures are rethrown through ExceptUtils.
     */
    @Override
    public <T, U extends T> Collection<T> getNodesAs(String nodeName, Class<U> cls) {
        return streamNodes(nodeName).map(c -> {
            try {
                return cls.getConstructor(Config.class).newInstance(c);
            } catch (Exception e) {
                throw ExceptUtils.rethrow(e);
            }
        }).collect(Collectors.toList());
    }
    
    @Override
    public Config set(Property<?> pty, String value) {
    	checkNotFrozen();
        // validate only warns about unknown names, and its false result is ignored here, so
        // unknown properties are still stored.
        validate(pty.getName(), value);
        return set(pty.getName(), value);
    }
 

    /**
     * getText is tried first; after that, getAsString (which checks required-ness) and then the
     * property default.
     */
    @Override
    public String get(TextPty property) {
        String text = getText(property.getName());
        if (text != null) {
            return text;
        }
        text = getAsString(property);
        if (text == null) {
            text = property.getDefaultValue();
        }
        return text;
    }

    
    /**
     * An unknown child only logs a warning and returns false without being validated; a known
     * child is checked against its own child schema.
     */
    protected boolean validateChild(String nodeName, Config node) {
        if (schema != null) {
            Schema def = schema.getChild(nodeName);
            if (def == null) {
                String msg = "Unknown node being added: " + nodeName;
                log.warn(msg);
                return false;
            }
            def.validate(node);
        }
        return true;
    }

    protected boolean validate(final String pty, final String value) {
        if (schema != null) {
            Property<?> prop = schema.get(pty, false);
            if (prop == null) {
                String msg = "Unknown property being set: " + pty + "=" + value;
                log.warn(msg);
                return false;
            }
        }
        return true;
    }
    
    /**
     * The check is asymmetric: a shortfall below min throws, while an excess above max only logs a
     * warning.
     */
    protected void checkMinMax(int min, int max, List<? extends Config> res, String name) {
        if (min > res.size()) {
            throw new RuntimeException("Expecting at least " + min + ( name != null ? " <" + name + ">" : "") +
                " elements, got " + res.size() + " in " + this);
        }
        if (res.size() > max) {
            log.warn("Expecting at most " + max + ( name != null ? " <" + name + ">" : "")
                     + " elements, got " + res.size() + " in " + this);
        }
    }


    /**
     * Keys without a value are left out; aliases and defaults are not consulted.
     */
    @Override
    public Properties toProperties(final String... keys) {
        Properties p = new Properties();
        for (final String key : keys) {
            final String val = getAsString0(key);
            if (val != null) {
                p.put(key, val);
            }
        }
        return p;
    }

    
    @Override
    public void setSchema(final Schema schema) {
        this.schema = schema;
    }

    protected boolean isTextProperty(final String tagName) {
        if (schema == null) {
            return false;
        }
        
        Property<?> pty = schema.get(tagName, false);
        return (pty != null && pty.getType() == PtyType.TEXT);
    }

    /**
     * With a schema, an undeclared tag counts as single; with no schema, every tag counts as
     * repeatable.
     */
    protected boolean isSingleTag(final String tagName) {
        if (schema == null) {
            return false;
        }
        
        Schema node = schema.getChild(tagName);
        return (node == null || node.getMaxCardinality() <= 1);
    }

    
    @Override
    public String toString() {
        return toString(getName());
    }

    /**
     * getClass().newInstance() requires a public no-argument constructor. Passwords are masked in
     * the copy, so the result is safe to put in exception messages such as those from checkMinMax.
     */
    public String toString(String rootNodeName) {
        try {
        	Config clone = getClass().newInstance();
            clone.setName(rootNodeName);
            dumpInto(clone, this::maybeHidePasswordValue);
            return clone.toXML(clone.getName());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    
    @Override
    public String toXML(String rootNode) {
        try {
            XMLWriter w = XMLWriter.get("UTF-8");
            w.setPrintHeader(false);
            dumpInto(w, rootNode);
            // The trim removes leading and trailing whitespace, and the pattern then removes every
            // invisible character anywhere in the text.
            return INVISIBLE_UNICODE_CHARACTERS_PATTERN.matcher(w.toString("UTF-8").trim()).replaceAll(""); // drop
                                                                                                            // heading
                                                                                                            // newlines
                                                                                                            // and
                                                                                                            // spaces
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    
    /**
     * Writes attributes, then child nodes, then cData. Indentation and new lines are switched off
     * around the text so that no whitespace is added inside it, and then they are switched back
     * on.
     */
    @Override
    public void dumpInto(XMLWriter w, String nodeName) {
        try {
            w.startElement(nodeName);
            dumpAttributes(w);
            dumpNodes(w);
            if (cData != null) {
                w.setIndent(false);
                w.setNewLines(false);
                if (shouldBeDumpedAsCDATA(cData)) {
                    w.addCData(cData);
                } else {
                    w.addText(cData);
                }
                w.setIndent(true);
                w.setNewLines(true);
            }
            w.endElement();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Example: "a;b" is written as CDATA, while "a b" is written as escaped text.
     */
    private static boolean shouldBeDumpedAsCDATA(final String s) {
        // put into CDATA anything that contains < > & " and ;
        return s.contains("<") || s.contains(">") || s.contains("&") || s.contains("\"") || s.contains(";");
    }

    
    @Override
    public Properties toProperties() {
        final Properties res = new Properties();
        res.putAll(toStringMap());
        return res;
    }

    @Override
    @Deprecated
    public void dumpInto(final Element c) {
        dumpInto(new XMLConfig(c));
    }

    
    /**
     * A null name reads as "config", which toString then uses as the root element name.
     */
    @Override
    public String getName() {
        return name == null ? "config" : name;
    }

    
    @Override
    public void setName(String name) {
        this.name = name;
    }

    
    @Override
    public abstract Config clone();

    /**
     * A property declared in the schema is hidden only when it is a PasswordPty. With no schema
     * entry, the PropUtils.isPassword name check decides.
     */
    private String maybeHidePasswordValue(String ptyName, String value) {
        boolean hide = false;
        Property<?> prop = null;
        if (schema != null) {
            prop = schema.get(ptyName, false);
            if (prop != null) {
                hide = prop instanceof PasswordPty;
            }
        }
        
        if (schema == null || prop == null) {
            hide = PropUtils.isPassword(ptyName);
        }

        return (hide ? "[hidden]" : value);
    }
    

    /**
     * Two configs are equal when cData, the string map and the ordered child list all match; name,
     * schema and frozen state are ignored.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Config) {
            if (!Objects.equals(getCData(), ((Config) obj).getCData())) {
                return false;
            }
            if (!toStringMap().equals(((Config) obj).toStringMap())) {
                return false;
            }
            if (!getAllNodes().equals(((Config) obj).getAllNodes())) {
                return false;
            }
            return true;
        }
        return false;
    }

    
    @Override
    public int hashCode() {
        // The hash comes from the no-argument toXML rendering, so computing it costs a full
        // serialization.
        return toXML().hashCode();
    }

    @Override
    public String getCData() {
        return cData;
    }

    
    @Override
    public void setCData(String text) {
    	checkNotFrozen();
        cData = text;
    }

    @Override
    public String getErrors() {
        return errors;
    }

    @Override
    public void setErrors(String errors) {
    	checkNotFrozen();
        this.errors = errors;
    }

	@Override
	public void forcePropertyTags(boolean force) {
		forcePropertyTags = force;
	}

	@Override
	public PropertyCodec getCodec() {
		return codec;
	}

	@Override
	public void setCodec(PropertyCodec codec) {
		this.codec = codec;
	}
}
