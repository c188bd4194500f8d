package com.dorsavia.psrv.repo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UnicodeUtil {

    /**
     * Decimal numeric references only, e.g. "&#233;"; hex forms such as "&#xE9;" are left as they
     * are.
     */
    private static final Pattern UNICODE_DECIMAL = Pattern.compile("&#(\\d+);");

    public static String unescape(String s) {
        if(s == null) {
            return null;
        }
        Matcher m = UNICODE_DECIMAL.matcher(s);
        StringBuffer b = new StringBuffer(s.length());
        while (m.find()) {
            // Too many digits for an int throw NumberFormatException. A value above the code point
            // range makes Character.toChars throw.
            int val = Integer.parseInt(m.group(1));
            // Quoting keeps a decoded "$" or "\" from being read as a group reference.
            m.appendReplacement(b, Matcher.quoteReplacement(new String(Character.toChars(val))));
        }
        m.appendTail(b);
        return b.toString();
    }
}
