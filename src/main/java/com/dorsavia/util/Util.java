/*
 * Package-private factories that build a TLDateFormat from a pattern, with an optional locale, and
 * return it frozen.
 */
package com.dorsavia.util;

import java.util.Locale;

class Util {

    static TLDateFormat sdf(String pattern, Locale locale) {
        return (new TLDateFormat(pattern, locale)).freeze();
    }

    static TLDateFormat sdf(String pattern) {
        return (new TLDateFormat(pattern)).freeze();
    }

}
