/*
 * Parses an inclusive "min-max" port range such as "15000-15099", and keeps 14000-14999 when the
 * text does not match.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortRange {

    private static final Log log = Logging.get(PortRange.class);

    private static final Pattern PAT = Pattern.compile("(\\d+)-(\\d+)");
    private int min = 14000, max = 14999;

    public PortRange(String spec) {
        // Surrounding whitespace is ignored; a null spec throws here, and digits too large for an
        // int make parseInt throw.
        Matcher m = PAT.matcher(spec.trim());
        if (!m.matches())
            log.error("Invalid port range: %s", spec);
        else {
            min = Integer.parseInt(m.group(1));
            max = Integer.parseInt(m.group(2));
        }
    }

    public boolean isInRange(int port) {
        // Both ends of the range are inclusive.
        return port >= min && port <= max;
    }

    public int getMin() {
        return min;
    }

    @Override
    public String toString() {
        return min + "-" + max;
    }
}
