/*
 * Boolean-typed property that stores its value as text in a Config and reads it back with
 * Boolean.parseBoolean after trimming. Without a config, or without a declared default, the value
 * is false.
 */
package com.dorsavia.fmk2.util.cfg;

/**
 * Boolean property
 *
 */
public class BoolPty extends AbstractProperty<Boolean> {

    public BoolPty(String name, boolean required) {
        super(PtyType.BOOL, name, required);
    }
    
    public BoolPty(Config meta) {
        super(PtyType.BOOL, meta);
    }
    
    public boolean toBoolean(String value) {
        // Only a case-insensitive "true" gives true, so " True " reads as true while "yes" or "1"
        // read as false.
        return Boolean.parseBoolean(value.trim());
    }
    
    @Override
    public Boolean get(Config cfg) {
        return getBool(cfg);
    }
    
    public boolean getBool(Config cfg) {
        return (cfg == null) ? getDefaultBool() : cfg.get(this);
    }
    
    private boolean getDefaultBool() {
        // The declared default string is parsed on each call, and a missing default counts as
        // false.
        return (defaultValue == null) ? false : toBoolean(defaultValue);
    }

    @Override
    public void set(Config cfg, Boolean val) {
        String s = (val != null) ? val.toString() : null;
        cfg.set(this, s);
    }
    
    public void set(Config cfg, boolean val) {
        cfg.set(this, Boolean.toString(val));
    }

    @Override
    public String getDefaultValue() {
        // Reports "false" instead of null, which matches what getDefaultBool falls back to.
        String def = super.getDefaultValue();
        if (def == null)
            return "false";
        else
            return def;
    }

    @Override
    public Boolean fromString(String value) {
        return toBoolean(value);
    }
}
