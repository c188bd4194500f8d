/*
 * Defines a typed configuration property. Reads and writes go through a Config, fromString parses
 * raw text, and toConfig and toBuilder expose the definition. Jackson parses properties through
 * JsonPropertyParser and leaves out default, null or empty metadata when writing them.
 */
package com.dorsavia.fmk2.util.cfg;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.fmk2.util.cfg.util.JsonPropertyParser;
import com.dorsavia.xml.ToXML;

import java.util.List;

/**
 * A single property definition.
 * <li>If <code>allowCustom() == true</code> the property can use customValues
 * <li>If <code>allowCustom() == false</code> the property can NOT use customValues
 *
 */
@JsonDeserialize(using=JsonPropertyParser.class)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public interface Property<T> extends ToXML{

	public PtyType getType();


	public String getName();
	public Config toConfig();
	public boolean isSet(Config cfg);
	public default String getString( Config cfg) {
		// The one-argument form always calls the non-strict lookup.
		return getString( cfg, false);
	}
	public String getString(Config cfg, boolean strict);
	public void remove(Config cfg);
	public void set(Config cfg, String value);
	public void checkIsSet(Config cfg);

	/**
	 * Typed access; implementations in this package treat a null cfg as a request for the default.
	 */
	public T get(Config cfg);
	public void set(Config cfg, T value);
	public T fromString(String value);

	public PtyBuilder toBuilder();

	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getDefaultValue();
	public boolean isRequired();
	public boolean isHidden();
	public boolean isDisabled();
	public boolean isDeprecated();
	public boolean isPrivate();
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getMetaVar();
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getDocumentation();
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getLabel();
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getCategory();
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getCounter();
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getEnabledIf();
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public String getWarnMsg();
	@JsonIgnore
	public List<String> getAliases();

	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public PropertyOption[] getOptions();
	public boolean getAllowCustom();
	/**
	 * By default empty values are not allowed, which makes emptyIsNull() true, so an empty string
	 * counts as unset.
	 */
	public default boolean getAllowEmpty() {return false;};
	public default boolean emptyIsNull() {
		return ! getAllowEmpty();
	}
	public int getPosition();
}
