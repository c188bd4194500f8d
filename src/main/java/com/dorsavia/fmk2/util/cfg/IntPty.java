/*
 * Stores an int property as its decimal string and parses it back on read, with a null cfg giving
 * the parsed default or 0 when none is set.
 */
package com.dorsavia.fmk2.util.cfg;

/**
 * An Integer property.
 */
public class IntPty extends AbstractProperty<Integer> {

	public IntPty(String name, boolean required) {
		super(PtyType.INT, name, required);
	}
	public IntPty(String name, int deflt) {
		super(PtyType.INT, name, Integer.toString(deflt));
	}
	public IntPty(Config info) {
		super(PtyType.INT, info);
	}

	@Override
	public boolean getAllowEmpty() {
		return false;
	}

	public int toInt(String val) {
		if (val == null) return 0;
		try {
			// A null string gives 0, while text such as "1.5" or "abc" makes parseInt fail and
			// becomes an IllegalArgumentException naming this property.
			return Integer.parseInt(val);
		}
		catch(Exception ex) {
			throw new IllegalArgumentException("Invalid value: ("+val+") for IntProperty '"+name+"'");
		}
	}

	/**
	 * Gets the value of the property
	 * as an Integer.
	 */
	@Override
	public Integer get(Config cfg) {
		return getInt( cfg);
	}
	/**
	 * Gets the value of the property
	 * or 0.
	 */
	public int getInt(Config cfg) {

		return cfg == null ? getDefaultInt() : cfg.get(this);

	}
	private int getDefaultInt() {
		return defaultValue == null ? 0 : toInt(defaultValue);
	}
	/**
	 * Gets the value of the property
	 * or defaultValue.<br>
	 *
	 */
	public int get(Config cfg, int defaultValue) {
		// Needs a non-null cfg: unlike get(Config), null is not mapped to the property default,
		// and an unset value returns the caller's fallback.
		if (cfg.isSet(this)) return cfg.get(this);
		return defaultValue;
	}
	@Override
	public void set(Config cfg, Integer val) {
		String s = val != null ? val.toString() : null;
		cfg.set(this, s);
	}
	public void set(Config cfg, int val) {
		cfg.set(this, Integer.toString(val));
	}

	@Override
	public Integer fromString(String value) {
		return toInt(value);
	}
}
