package com.dorsavia.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Parsing of property values.
 */
public final class ParseUtils {

    private ParseUtils() {
    }

    /** Splits a comma separated list, trimming items and dropping empty ones. */
    public static String[] splitParams(String s) {
        List<String> res = new ArrayList<>();
        for (String item : s.split(",")) {
            item = item.trim();
            if (!item.isEmpty())
                res.add(item);
        }
        return res.toArray(Empty.STRING_ARRAY);
    }

    public static int[] splitIntParams(String s) {
        String[] items = splitParams(s);
        int[] res = new int[items.length];
        for (int i = 0; i < items.length; i++)
            res[i] = parseInt(items[i]);
        return res;
    }

    public static int[] parseIntArray(String s) {
        return splitIntParams(s);
    }

    public static int parseInt(String s) {
        return Integer.parseInt(s.trim());
    }

    /** @return the duration in milliseconds, see {@link ParseDuration} */
    public static long parseDuration(String s) {
        return ParseDuration.parseDuration(s);
    }

    /** Sizes such as "512", "64kB", "2MB", "1.5g": k, m, g, t are powers of 1024. */
    public static long parseSize(String s) {
        return parseSize(s, 'b');
    }

    /**
     * @param defaultUnit the unit of a bare number (b, k, m, g or t)
     * @throws NumberFormatException if the value is not a size
     */
    public static long parseSize(String s, char defaultUnit) {
        String v = s.trim().toLowerCase(Locale.ROOT);
        if (v.endsWith("ib"))
            v = v.substring(0, v.length() - 2);
        else if (v.endsWith("b"))
            v = v.substring(0, v.length() - 1);
        char unit = Character.toLowerCase(defaultUnit);
        if (!v.isEmpty() && Character.isLetter(v.charAt(v.length() - 1))) {
            unit = v.charAt(v.length() - 1);
            v = v.substring(0, v.length() - 1);
        }
        int shift = "bkmgt".indexOf(unit) * 10;
        if (shift < 0)
            throw new NumberFormatException("Invalid size: " + s);
        v = v.trim();
        try {
            return Long.parseLong(v) << shift;
        } catch (NumberFormatException e) {
            return (long) (Double.parseDouble(v) * (1L << shift));
        }
    }

    /** Reads a time ("HH:mm:ss") or a date in one of the forms of {@link Coerce#stringToDate}. */
    public static Date parseTime(String s) throws ParseException {
        return s == null ? null : Coerce.stringToDate(s.trim());
    }

    /** Primitive names, "string", java.lang simple names or fully qualified class names. */
    public static Class<?> parseType(String type) {
        switch (type) {
            case "int": return int.class;
            case "long": return long.class;
            case "short": return short.class;
            case "byte": return byte.class;
            case "char": return char.class;
            case "boolean": return boolean.class;
            case "float": return float.class;
            case "double": return double.class;
            case "string": return String.class;
        }
        try {
            return Class.forName(type.indexOf('.') < 0 ? "java.lang." + type : type);
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName(type, true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e2) {
                throw new IllegalArgumentException("Unknown type: " + type, e2);
            }
        }
    }

    /** Splits a command line on blanks; quotes group words and are removed, backslash escapes. */
    public static String[] shlex(String line) {
        List<String> res = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inWord = false;
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && quote != '\'' && i + 1 < line.length()) {
                cur.append(line.charAt(++i));
                inWord = true;
            } else if (quote != 0) {
                if (c == quote)
                    quote = 0;
                else
                    cur.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord)
                    res.add(cur.toString());
                cur.setLength(0);
                inWord = false;
            } else {
                cur.append(c);
                inWord = true;
            }
        }
        if (quote != 0)
            throw new IllegalArgumentException("No closing quotation in: " + line);
        if (inWord)
            res.add(cur.toString());
        return res.toArray(Empty.STRING_ARRAY);
    }
}
