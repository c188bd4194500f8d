/*
 * Duration property whose text is turned into a long by ParseUtils.parseDuration. It uses -1 to
 * stand for no value.
 */
package com.dorsavia.fmk2.util.cfg;

import com.dorsavia.util.ParseUtils;

public class DurationPty extends AbstractProperty<Long> {

    public DurationPty(String name, boolean required) {
        super(PtyType.DURATION, name, required);
    }
    
    public DurationPty(String name, String deflt) {
        super(PtyType.DURATION, name, deflt);
    }
    
    public DurationPty(Config meta) {
        super(PtyType.DURATION, meta);
    }
    
    @Override
    public Long get(Config cfg) {
        return getMillis(cfg);
    }
    
    public long getMillis(Config cfg) {
        // Without a config, the declared default string is parsed on each call, and having no
        // default gives -1.
        return (cfg == null) ? getDefault() : cfg.get(this);
    }
    
    private long getDefault() {
        return (defaultValue == null) ? -1L : toDuration(defaultValue);
    }

    @Override
    public void set(Config cfg, Long val) {
        String s = (val != null) ? val.toString() : null;
        cfg.set(this, s);
    }
    
    public void set(Config cfg, long value) {
        cfg.set(this, Long.toString(value));
    }
    
    public long toDuration(String val) {
        // Null text gives -1 without reaching the parser, so -1 also marks an unset value.
        if (val == null)
            return -1;
        else
            return ParseUtils.parseDuration(val);
    }

    @Override
    public Long fromString(String value) {
        return toDuration(value);
    }
}
