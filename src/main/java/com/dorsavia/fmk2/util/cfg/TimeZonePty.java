/*
 * TimeZone property stored as its zone ID. Values are checked with TimeZoneChecker before
 * TimeZone.getTimeZone is called, and a missing value gives the JVM default zone.
 */
package com.dorsavia.fmk2.util.cfg;

import com.dorsavia.util.TimeZoneChecker;

import java.util.TimeZone;

public class TimeZonePty extends AbstractProperty<TimeZone> {
    public TimeZonePty(String name, boolean required) {
        super(PtyType.TIMEZONE, name, required);
    }
    public TimeZonePty(String name, String deflt) {
        super(PtyType.TIMEZONE, name, deflt);
    }
    
    public TimeZonePty(Config info) {
        super(PtyType.TIMEZONE, info);
    }

    @Override
    public TimeZone get(Config cfg) {
        return cfg == null ? toTimeZone(defaultValue) : cfg.get(this);
    }

    @Override
    public void set(Config cfg, TimeZone val) {
        cfg.set(this, val.getID());
    }

    /**
     * For example, "UTC" passes the check and yields that zone, a rejected ID throws
     * IllegalArgumentException, and null returns TimeZone.getDefault().
     */
    public TimeZone toTimeZone(String value) {
        if (value == null)
            return TimeZone.getDefault();
        if (!TimeZoneChecker.isValidTimezone(value))
            throw new IllegalArgumentException("'" + value + "' is not a valid timezone.");
        return TimeZone.getTimeZone(value);
    }

    @Override
    public TimeZone fromString(String value) {
        return toTimeZone(value);
    }
}
