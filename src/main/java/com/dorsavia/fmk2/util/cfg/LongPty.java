/*
 * Stores a long property as its decimal string and parses it back on read, with a null cfg giving
 * the parsed default or 0 when none is set.
 */
package com.dorsavia.fmk2.util.cfg;

public class LongPty extends AbstractProperty<Long> {

	public LongPty(Config info) {
		super(PtyType.LONG, info);
	}
	
	public long toLong(String val) {
		if (val == null) return 0;
		try {
			// "9223372036854775808" is one above Long.MAX_VALUE and fails here. Any parse failure
			// is rethrown as IllegalArgumentException, and the message uses the runtime class
			// name, so a subclass reports its own type.
			return Long.parseLong(val);
		}
		catch(Exception ex) {
			throw new IllegalArgumentException("Invalid value: ("+val+") for "+getClass().getSimpleName()+" '"+name+"'");
		}
	}
	
	/** 
	 * Gets the value of the property
	 * as a Long.
	 */
	@Override
	public Long get(Config cfg) {
		return getLng( cfg);
	}
	/** 
	 * Gets the value of the property
	 * or 0.
	 */
	public long getLng( Config cfg	) { 
		
		return cfg == null ? getDefaultLong() : cfg.get(this);
	
	}
	private long getDefaultLong() {
		return defaultValue == null ? 0 : toLong(defaultValue);
	}
	@Override
	public void set(Config cfg, Long val) {
		String s = val != null ? val.toString() : null;
		cfg.set(this, s);
	}
	public void set(Config cfg, long val) {
		cfg.set(this, Long.toString(val));
	}
	@Override
	public Long fromString(String value) {
		return toLong(value);
	}

}
