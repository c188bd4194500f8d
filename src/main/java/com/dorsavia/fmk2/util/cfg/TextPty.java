/*
 * String property stored as the Config's text content under the property name rather than as an
 * ordinary value. A null Config yields the default value, and fromString returns its input
 * unchanged.
 */
package com.dorsavia.fmk2.util.cfg;

public class TextPty extends AbstractProperty<String> {
    public TextPty(String name, boolean required) {
        super(PtyType.TEXT, name, required);
    }
    public TextPty(String name, String deflt) {
        super(PtyType.TEXT, name, deflt);
    }
    
    public TextPty(Config info) {
        super(PtyType.TEXT, info);
    }

    @Override
    public String get(Config cfg) {
        return getString(cfg);
    }
    
    /**
     * The strict flag is not used; reads go through cfg.getText by name.
     */
    @Override
    public String getString(Config cfg, boolean strict) {
        return cfg == null? defaultValue: cfg.getText(name);
    }
    
    @Override
    public void set(Config cfg, String val) {
        cfg.setText(name, val);
    }

    @Override
    public String fromString(String value) {
        return value;
    }
}
