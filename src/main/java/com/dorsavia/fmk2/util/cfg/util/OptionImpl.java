package com.dorsavia.fmk2.util.cfg.util;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PropertyOption;

import org.w3c.dom.Element;

/**
 * A schema option in a schema. {@see Schema}
 */
public class OptionImpl implements PropertyOption {
	private final String value;
	private final String label;
	private final String doc;

	/**
	 * DOM getAttribute returns "" for a missing attribute, never null, so a missing label still
	 * falls back to the value in getLabel.
	 */
	public OptionImpl(Element el) {
		this(el.getAttribute("value"), el.getAttribute("label"), el.getAttribute("description"));
	}

	/**
	 * Creates an option with the specified value and label
	 *
	 * @param value value
	 * @param label label, the value is used when empty
	 */
	public OptionImpl(String value, String label) {
		this(value, label, null);
	}

	public OptionImpl(String value, String label, String doc) {
		this.value = value;
		this.label = label;
		this.doc = doc;
	}

	@Override
	public String getValue() { return value; }

	@Override
	public String getLabel() { return label != null && label.length() > 0? label : value; }

	@Override
	public String getDescription() { return doc; }

	@Override
	public Config toConfig() {
		// Stores the raw label, not the fallback returned by getLabel.
		return Configs.create("value", value, "label", label, "description", doc);
	}
}
