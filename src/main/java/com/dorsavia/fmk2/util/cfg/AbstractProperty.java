/*
 * Base implementation of a typed property definition: name, type, default and required flag are
 * fixed at construction, and descriptive metadata, aliases and options sit alongside them. An
 * instance is built either directly or from a metadata Config read through Meta keys, and toConfig
 * writes those keys back, which toBuilder and equals both rely on. Reading, checking and writing
 * values delegate to the target Config's methods. write renders the set metadata as XML
 * attributes, plus an optional description element.
 */
package com.dorsavia.fmk2.util.cfg;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.util.Meta;
import com.dorsavia.fmk2.util.cfg.util.OptionImpl;
import com.dorsavia.util.ParseUtils;
import com.dorsavia.util.Python;
import com.dorsavia.util.StringUtils;
import com.dorsavia.xml.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

public abstract class AbstractProperty<T> implements Property<T> {

	protected final String name;
	protected final String defaultValue;
	private final boolean required;
	/**
	 * Starts as an empty Vector, is replaced by an ArrayList when metadata supplies aliases, and
	 * addAlias copes with null.
	 */
	protected List<String> aliases = new Vector<>();
	private boolean deprecated;
	private boolean isPrivate;
	private boolean hidden;
	private boolean disabled;
	private String category;
	private String counter;
	private String enabledIf;
	private String warnMsg;
	private String metavar;
	private String doc;
	private String label;
	private final PtyType type;
	/**
	 * Filled only by the metadata constructor; getOptions hands out an array copy.
	 */
	private final List<PropertyOption> options = new Vector<PropertyOption>();
	private boolean allowCustom;
	private boolean allowEmpty;
	private int position;
	
	/**
	 * Such a property has no default, so it relies on the required flag alone.
	 */
	public AbstractProperty(PtyType type, String name, boolean required) {
		this.type = type;
		this.name = name;
		this.required = required;
		this.defaultValue = null;
	}

	/**
	 * A property built with a default is never required.
	 */
	public AbstractProperty(PtyType type, String name, String defaultValue) {
		this.type = type;
		this.name = name;
		this.required = false;
		this.defaultValue = defaultValue;
	}

	public AbstractProperty(PtyType type, Config meta) {
		// The metadata "type" string is upper-cased before valueOf, so "text" maps to
		// PtyType.TEXT; an unknown name throws IllegalArgumentException. The type argument is used
		// only when the metadata has no "type".
		this.type = PtyType.valueOf(Python.or(meta.getString("type"), type.toString()).toUpperCase());
		this.name = meta.get(Meta.NAME);
		this.required = meta.get(Meta.REQUIRED);
		this.enabledIf = meta.get(Meta.ENABLED_IF);
		this.warnMsg = meta.get(Meta.WARN_MSG);
		this.position = meta.get(Meta.POSITION);
		this.defaultValue = meta.get(Meta.DEFAULT_VALUE);
		this.metavar = meta.get(Meta.METAVAR);
		this.doc = meta.get(Meta.DOC);
		this.label = meta.get(Meta.LABEL);
		this.category = meta.get(Meta.CATEGORY);
		this.counter = meta.get(Meta.COUNTER);
		this.isPrivate = meta.get(Meta.PRIVATE);
		this.deprecated = meta.get(Meta.DEPRECATED);
		this.hidden = meta.get(Meta.HIDDEN);
		this.disabled = meta.get(Meta.DISABLED);
		this.allowCustom = meta.get(Meta.ALLOW_CUSTOM);
		this.allowEmpty = meta.get(Meta.ALLOW_EMPTY);

		String aliasStr = meta.get(Meta.ALIASES);
		if (aliasStr != null) {
			// The comma-separated alias string is split with ParseUtils.splitParams and stored in
			// a mutable list so that addAlias can extend it.
			String[] aliases = ParseUtils.splitParams(aliasStr);
			this.aliases = new ArrayList<>(Arrays.asList(aliases));
		}

		// Children under both "options" and "option" are read, in that order; toConfig writes only
		// "option" children.
		meta.streamNodes("options").map(this::parseOption).forEach(options::add);
		meta.streamNodes("option").map(this::parseOption).forEach(options::add);
	}

	private OptionImpl parseOption(Config o) {
		return new OptionImpl(o.getString("value"), o.getString("label"), o.getString("description"));

	}

	@Override
	public PtyBuilder toBuilder() {
		return new PtyBuilder(toConfig());
	}

	@Override
	public Config toConfig() {
		// The metadata carries every Meta key, including nulls and false flags, so two definitions
		// compare equal only when all fields match.
		Config meta = new ConfigImpl(20);
		Meta.NAME.set(meta, name);
		Meta.TYPE.set(meta, type);
		Meta.REQUIRED.set(meta, required);
		Meta.ENABLED_IF.set(meta, enabledIf);
		Meta.WARN_MSG.set(meta, warnMsg);
		Meta.POSITION.set(meta, position);
		Meta.DEFAULT_VALUE.set(meta, defaultValue);
		Meta.METAVAR.set(meta, metavar);
		Meta.DOC.set(meta, doc);
		Meta.LABEL.set(meta, label);
		Meta.CATEGORY.set(meta, category);
		Meta.COUNTER.set(meta, counter);
		Meta.PRIVATE.set(meta, isPrivate);
		Meta.DEPRECATED.set(meta, deprecated);
		Meta.HIDDEN.set(meta, hidden);
		Meta.DISABLED.set(meta, disabled);
		Meta.ALLOW_CUSTOM.set(meta, allowCustom);
		Meta.ALLOW_EMPTY.set(meta, allowEmpty);

		if (aliases != null) {
			Meta.ALIASES.set(meta, StringUtils.join(",", aliases));
		}

		for (PropertyOption option : getOptions()) {
			meta.addNode("option", option.toConfig());
		}
		return meta;
	}

	/**
	 * The default is applied before the strict check, so cfg.check runs only when there is neither
	 * a value nor a default. Unlike Config.getAsString, aliases are not tried here.
	 */
	@Override
	public String getString(Config cfg, boolean strict) {
		String val = cfg.getString(name);
		if (val == null) {
			val = defaultValue;
		}
		if (val == null && strict) {
			cfg.check(this);
		}
		return val;
	}

	@Override
	public String getName() {
		return name;
	}

	
	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean isRequired() {
		return required;
	}

	@Override
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public boolean isDisabled() {
		return disabled;
	}

	@Override
	public boolean isDeprecated() {
		return deprecated;
	}
	
	@Override
	public boolean isPrivate() {
		return isPrivate;
	}

	@Override
	public boolean isSet(Config cfg) {
		return cfg.isSet(this);
	}

	@Override
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getMetaVar() {
		return metavar;
	}

	@Override
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getDocumentation() {
		return doc;
	}

	@Override
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getLabel() {
		return label;
	}

	@Override
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getCategory() {
		return category;
	}

	@Override
	public String getCounter() {
		return counter;
	}

	@Override
	public PtyType getType() {
		return type;
	}

	@Override
	@JsonIgnore
	public List<String> getAliases() {
		// Returns a copy, so callers cannot change the stored aliases.
		return hasAliases() ? new ArrayList<>(aliases) : Collections.emptyList();
	}

	/**
	 * Exposed to JSON as "aliases", joined with ", ", and omitted when there are none, because the
	 * method then returns null.
	 */
	@JsonProperty("aliases")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getConcatAliases() {
		if (hasAliases()) {
			return StringUtils.join(", ", aliases);
		}
		return null;
	}

	@Override
	public void write(XMLWriter w, String nodeName) throws IOException {
		w.startElement(nodeName);
		addAttributes(w);
		if (doc != null) {
			w.startElement("description");
			w.addText(doc);
			w.endElement();
		}
		w.endElement();
	}

	/**
	 * Name and type are always written, required only when true, and the other attributes only
	 * when present; options, position and the boolean flags are not written.
	 */
	protected void addAttributes(XMLWriter w) throws IOException {
		w.addAttribute(Meta.NAME.name, name);
		w.addAttribute(Meta.TYPE.name, type);
		if (label != null) {
			w.addAttribute(Meta.LABEL.name, label);
		}
		if (metavar != null) {
			w.addAttribute(Meta.METAVAR.name, metavar);
		}
		if (defaultValue != null) {
			w.addAttribute(Meta.DEFAULT_VALUE.name, defaultValue);
		}
		if (category != null) {
			w.addAttribute(Meta.CATEGORY.name, category);
		}
		if (counter != null) {
			w.addAttribute(Meta.COUNTER.name, counter);
		}
		if (hasAliases()) {
			w.addAttribute(Meta.ALIASES.name, StringUtils.join(",", aliases));
		}
		if (required) {
			w.addAttribute(Meta.REQUIRED.name, "true");
		}
		if (enabledIf != null) {
			w.addAttribute(Meta.ENABLED_IF.name, enabledIf);
		}
		if (warnMsg != null) {
			w.addAttribute(Meta.WARN_MSG.name, warnMsg);
		}

	}

	private boolean hasAliases() {
		return aliases != null && !aliases.isEmpty();
	}

	@Override
	public void remove(Config cfg) {
		cfg.remove(this);
	}

	@Override
	public PropertyOption[] getOptions() {
		return options.toArray(new PropertyOption[0]);
	}

	@Override
	public void set(Config config, String value) {
		config.set(name, value);
	}

	public void addAlias(String alias) {
		if (aliases == null) {
			aliases = new ArrayList<>(1);
		}
		aliases.add(alias);
	}

	/**
	 * Uses Config.isSet(Property), so a value counts only when it is explicitly stored; a default
	 * does not make the property set.
	 */
	@Override
	public void checkIsSet(Config cfg) {
		if (!isSet(cfg)) {
			throw new IllegalArgumentException("Property not set: " + getName());
		}
	}

	@Override
	public boolean getAllowCustom() {
		return allowCustom;
	}

	@Override
	public boolean getAllowEmpty() {
		return allowEmpty;
	}
	
	public void setAllowCustom(boolean allowCustom){
		this.allowCustom=allowCustom;
	}
	
	public void setAllowEmpty(boolean allow){
		this.allowEmpty=allow;
	}
	
	@Override
	public int getPosition() {
		return position;
	}
	
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public String getEnabledIf() {
		return enabledIf;
	}

	@Override
	public String getWarnMsg() {
		return warnMsg;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		AbstractProperty<?> that = (AbstractProperty<?>) o;
		// Equality means the same concrete class and equal metadata configs from toConfig, which
		// rebuilds both trees on every call.
		return Objects.equals(toConfig(), that.toConfig());
	}

	@Override
	public int hashCode() {
		// Hashing only the name stays consistent with equals, because equal metadata implies an
		// equal NAME entry.
		return Objects.hash(name);
	}
}
