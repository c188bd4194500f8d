/*
 * Binds one positional command-line token to a PropertyInfo and writes it into a HasProperties
 * result. OptionParser calls parse for each positional slot in order, and Help calls appendUsage
 * to build the usage line.
 */
package com.dorsavia.util.argparse;

import com.dorsavia.util.HasProperties;
import com.dorsavia.util.PropertyInfo;

public class Argument {
    public final PropertyInfo pi;
    public final String metavar;
    private final boolean isList;

    public Argument(PropertyInfo pi) {
        this(pi, pi.getName());
    }

    public Argument(PropertyInfo pi, String metavar) {
        this.pi = pi;
        this.metavar = metavar;
        // A property type whose name ends in _LIST makes this a greedy trailing argument.
        isList = pi.getType().name().endsWith("_LIST");
    }

    StringBuilder appendUsage(StringBuilder b) {
        if (!pi.isRequired()) {
            b.append('[');
        }
        b.append(metavar);
        if (isList) {
            b.append("...");
        }
        if (!pi.isRequired()) {
            b.append(']');
        }
        return b;
    }

    /**
     * Consumes every remaining token, so a list argument must come last: tokens a, b, c become
     * "a,b,c".
     */
    private static String join(String arg, ArgIterator it) {
        StringBuilder b = new StringBuilder(128);
        b.append(arg);
        while (it.hasNext()) {
            b.append(',').append(it.next());
        }
        return b.toString();
    }

    public void parse(String arg, ArgIterator it, HasProperties info) {
        if (isList) {
            pi.set(info, join(arg, it));
        } else {
            pi.set(info, arg);
        }
    }
}
