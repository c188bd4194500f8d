/*
 * Strips common leading indentation from multi-line text by finding the smallest run of leading
 * spaces or tabs over the non-blank lines and removing that many whitespace characters from the
 * start of every line.
 */
package com.dorsavia.fmk2.util.cfg.util;

import java.util.OptionalInt;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class IndentUtil {
    /**
     * Removes common indentation from a multi-line string, along with
     * trailing spaces and a leading newline.
     */
    public static String dedent(String s) {
        if (s == null) return null;
        s = s.replaceAll("(?m)[ \\r]*$", "");
        if (s.startsWith("\n")) s = s.substring(1);
        // Blank lines are left out so they cannot force the minimum to zero: "  a\n\n    b" gives
        // 2 and becomes "a\n\n  b".
        OptionalInt nb = Stream.of(s.split("\n"))
                .filter(s1 -> ! s1.trim().isEmpty())
                .mapToInt(IndentUtil::nbLeadingSpaces)
                .min();
        if (nb.isPresent() && nb.getAsInt() > 0) {
            String pat = "^\\s{" + nb.getAsInt() + "}";
            return Stream.of(s.split("\n"))
                    .map(str -> str.replaceAll(pat, ""))
                    .collect(Collectors.joining("\n"));
        } else {
            return s;
        }
    }

    private static int nbLeadingSpaces(String str) {
        int i = 0;
        for (char c : str.toCharArray()) {
            if (c == ' ' || c == '\t') {
                i++;
            } else {
                break;
            }
        }
        return i;
    }
}
