/*
 * Plain string property, read and written through the Config's property accessors. A null Config
 * yields the default value, and fromString returns its input unchanged.
 */
package com.dorsavia.fmk2.util.cfg;

public class StringPty extends AbstractProperty<String> {
    public StringPty(String name, boolean required) {
        super(PtyType.STRING, name, required);
    }
    public StringPty(String name, String deflt) {
        super(PtyType.STRING, name, deflt);
    }
    
    public StringPty(Config info) {
        super(PtyType.STRING, info);
    }
    
    @Override
    public String get(Config cfg) {
        return cfg == null ? defaultValue : cfg.get(this);
    }
    
    /**
     * The caller's fallback replaces the declared default, both when the Config is null and in the
     * Config lookup.
     */
    public String get(Config cfg, String def) {
        return cfg == null ? def : cfg.get(this, def);
    }
    
    @Override
    public void set(Config cfg, String val) {
        cfg.set(this, val);
    }

    @Override
    public String fromString(String value) {
        return value;
    }
}
