/*
 * One named command-line option tied to a PropertyInfo. OptionParser matches tokens against
 * OPTION_PATTERN, then calls parse for the bare form or set for --name=value. A boolean option
 * given without = consumes no token and stores "true". List-typed options accumulate repeated
 * values, and any other option may be set once per result.
 */
package com.dorsavia.util.argparse;

import com.dorsavia.util.HasProperties;
import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.PropertyType;

import java.util.regex.Pattern;

public class Option {
    /**
     * Group 1 is the name after one or two dashes; group 2 is the text after =, or null when there
     * is none.
     */
    static final Pattern OPTION_PATTERN = Pattern.compile("^--?([\\w-_\\.]+)(?:=(.*))?$");

    private final String shtName;
    public final PropertyInfo pi;
    public final boolean acceptValue;
    private final boolean isList;
    private String display;

    public Option(PropertyInfo pi, String shtName) {
        this.pi = pi;
        this.shtName = shtName;
        acceptValue = !PropertyType.BOOLEAN.equals(pi.getType());
        isList = pi.getType().name().endsWith("_LIST");
    }

    /**
     * Built lazily and cached. A valued option with short name o shows as -o TYPE,--name=TYPE,
     * where TYPE is the property type's name.
     */
    public String display() {
        if (display == null) {
            StringBuilder b = new StringBuilder(32);
            if (acceptValue) {
                if (shtName != null) b.append("-").append(shtName).append(' ').append(pi.getType().name()).append(',');
                b.append("--").append(pi.name).append('=').append(pi.getType().name());
            } else {
                if (shtName != null) {
                    b.append("-").append(shtName).append(',');
                }
                b.append("--").append(pi.name);
            }
            display = b.toString();
        }
        return display;
    }

    public void parse(String arg, ArgIterator it, HasProperties info) throws ArgumentException {
        String value;
        if (pi.getType().equals(PropertyType.BOOLEAN)) {
            value = "true";
        } else {
            // The value is the next token, consumed here so the parser loop skips it.
            if (!it.hasNext()) throw new ArgumentException("Missing argument for option " + arg);
            value = it.next();
        }
        set(info, value);
    }

    private String join(String prev, String next) {
        if (prev == null || prev.length() == 0) return next;
        return new StringBuilder(prev.length() + next.length() + 1).append(prev).append(',').append(next).toString();
    }

    /**
     * Repeats of a list option join with commas, so --tag=x --tag=y stores x,y; a second value for
     * a non-list option throws.
     */
    public void set(HasProperties info, String value) throws ArgumentException {
        if (isList) {
            if (pi.isSet(info)) {
                pi.set(info, join(pi.getString(info), value));
            } else {
                pi.set(info, value);
            }
        } else {
            if (pi.isSet(info)) {
                throw new ArgumentException("Option '" + pi.name + "' was already set.");
            } else {
                pi.set(info, value);
            }
        }
    }

}
