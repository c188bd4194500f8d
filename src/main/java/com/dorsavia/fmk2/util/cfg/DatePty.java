/*
 * Date-typed property stored as the text of a LocalDate and read back with LocalDate.parse.
 */
package com.dorsavia.fmk2.util.cfg;

import java.time.LocalDate;

public class DatePty extends AbstractProperty<LocalDate> {

    public DatePty(String name, boolean required) {
        super(PtyType.DATE, name, required);
    }
    
    public DatePty(String name, LocalDate deflt) {
        super(PtyType.DATE, name, deflt.toString());
    }
    
    public DatePty(Config meta) {
        super(PtyType.DATE, meta);
    }
    
    @Override
    public LocalDate get(Config cfg) {
        // A null config counts as unset, so only the default can apply.
        String val = (cfg == null) ? null : cfg.getString(name);
        
        // An unset value falls back to the default. With no default, no date is returned.
        String s = (val == null) ? defaultValue : val;
        // The text must be an ISO date such as yyyy-MM-dd, and anything else, including a bad
        // default, makes LocalDate.parse throw a DateTimeParseException.
        return (s == null) ? null : LocalDate.parse(s);
    }

    @Override
    public void set(Config cfg, LocalDate value) {
        String s = (value != null) ? value.toString() : null;
        cfg.set(this, s);
    }

    @Override
    public LocalDate fromString(String value) {
        return LocalDate.parse(value);
    }
}
