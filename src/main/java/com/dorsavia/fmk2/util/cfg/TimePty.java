/*
 * LocalTime property stored as text and parsed with LocalTime.parse. get also accepts a
 * single-digit hour, while fromString needs the standard form. A null value gives a null time.
 */
package com.dorsavia.fmk2.util.cfg;

import java.time.LocalTime;

public class TimePty extends AbstractProperty<LocalTime> {

    public TimePty(String name, boolean required) {
        super(PtyType.TIME, name, required);
    }
    /**
     * deflt must not be null, because its toString is called to form the stored default.
     */
    public TimePty(String name, LocalTime deflt) {
        super(PtyType.TIME, name, deflt.toString());
    }

    public TimePty(Config info) {
        super(PtyType.TIME, info);
    }

    @Override
    public LocalTime get(Config cfg) {
        // With a Config the declared default is used as the fallback; with no Config the default
        // alone applies.
        String val = cfg == null ? defaultValue : cfg.getString(name, defaultValue);
        if (val == null) {
            return null;
        }
        // Pads a one-digit hour so ISO parsing accepts it; for example "9:30" becomes "09:30".
        if (val.length() == 4 && val.matches("\\d:\\d\\d")) {
            val = "0" + val;
        }
        return LocalTime.parse(val);
    }
    
    @Override
    public void set(Config cfg, LocalTime value) {
        String s = value != null ? value.toString() : null;
        cfg.set(this, s);
    }

    @Override
    public LocalTime fromString(String value) {
        return LocalTime.parse(value);
    }
}
