/*
 * Long-valued property read through a Config. A null Config yields the default, parsed with
 * ParseUtils.parseSize, or 0 when there is none. fromString accepts only a plain decimal long,
 * while set stores the number as its decimal string.
 */
package com.dorsavia.fmk2.util.cfg;

import com.dorsavia.util.ParseUtils;

public class SizePty extends AbstractProperty<Long> {
    public SizePty(String name, boolean required) {
        super(PtyType.SIZE, name, required);
    }
    public SizePty(String name, String deflt) {
        super(PtyType.SIZE, name, deflt);
    }

    public SizePty(Config meta) {
        super(PtyType.SIZE, meta);
    }

    @Override
    public Long get(Config cfg) {
        return getSize(cfg);
    }
    
    /**
     * With a Config, the value comes from cfg.get(this); without one, it falls back to getDefault.
     */
    public long getSize(Config cfg) {
        return cfg == null? getDefault(): cfg.get(this);
    }

    private long getDefault() {
        return defaultValue == null ? 0 : toSize(defaultValue);
    }

    @Override
    public void set(Config cfg, Long value) {
        cfg.set(this, Long.toString(value));
    }

    public long toSize(String val) {
        return ParseUtils.parseSize(val);
    }

    /**
     * null maps to 0. Anything Long.parseLong rejects is reported with the property's class and
     * name. For example, "10" gives 10, while "1x" throws.
     */
    @Override
    public Long fromString(String val) {
        if (val == null) {
            return 0L;
        }
        try {
            return Long.parseLong(val);
        } catch(Exception ex) {
            throw new IllegalArgumentException("Invalid value: (" + val + ") for " + getClass().getSimpleName() + " '" + name + "'");
        }
    }
}
