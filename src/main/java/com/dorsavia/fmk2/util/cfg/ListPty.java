/*
 * Holds a list of strings as one comma-separated string. Writing joins the elements with ", ", and
 * reading splits the stored text through ParseUtils. A null cfg reads the default in the same way.
 */
package com.dorsavia.fmk2.util.cfg;

import com.dorsavia.util.Empty;
import com.dorsavia.util.ParseUtils;
import com.dorsavia.util.StringUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A list of Strings Property, storing the comma-separated encoded string
 */
public class ListPty extends AbstractProperty<String[]> {

	public ListPty(String name, boolean required) {
		super(PtyType.LIST, name, required);
	}
	public ListPty(Config meta) {
		super(PtyType.LIST, meta);
	}

	/**
	 * Gets or returns empty
	 */
	@Override
	public String[] get(Config cfg) {
		// Always reads in strict mode; call the two-argument form to pass false to the Config
		// lookup.
		return get(cfg, true);
	}
	/**
	 * @param cfg
	 * @param strict
	 * @return The default if cfg is null
	 */
	public String[] get(Config cfg, boolean strict) {
		return cfg == null ? getDefault() : cfg.get(this, strict);
	}
	private String[] getDefault() {
		return toArray(defaultValue);
	}
	@Override
	public void set(Config cfg, String[] value) {
		// For example, {"a", "b"} is stored as "a, b"; a null array clears the value.
		String s = value != null ? StringUtils.join( ", ", value) : null;
		cfg.set(this, s);
	}

	public String[] toArray( String val) {
		// A missing value gives the shared empty array instead of null, so callers can iterate
		// without a check.
		if (val == null) return Empty.STRING_ARRAY;
		return ParseUtils.splitParams(val);
	}

	@Override
	public String[] fromString(String value) {
		return toArray(value);
	}

	public Collection<String> getList(Config cfg) {
		// Arrays.asList returns a fixed-size view, so add or remove on the result throws
		// UnsupportedOperationException.
		return Arrays.asList(get(cfg));
	}
	public Set<String> getSet(Config cfg) {
		// Drops duplicates and keeps no order.
		return new HashSet<String>( Arrays.asList(get(cfg)));
	}
}
