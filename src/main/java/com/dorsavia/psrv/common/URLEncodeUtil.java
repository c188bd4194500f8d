/*
 * Wraps URLEncoder and URLDecoder with UTF-8 and turns any failure into an
 * IllegalArgumentException whose message names the option and value; the option is used only in
 * that message.
 */
package com.dorsavia.psrv.common;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Методы URL кодирования/декодирования
 */
public class URLEncodeUtil {
    /**
     * Kept as a charset name for the String overloads of encode and decode.
     */
    private static final String ENCODING_CHARSET = StandardCharsets.UTF_8.name();

    public static String encode(String opt, String value) {
        try {
            // Uses form encoding, so "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(value, ENCODING_CHARSET);
        }
        catch( Exception e ) {
            throw new IllegalArgumentException("Could not encode "+opt+"="+value+" to "+ENCODING_CHARSET);
        }
    }

    public static String decode(String opt, String value) {
        try {
            // A malformed escape such as "%zz" makes URLDecoder throw, and that exception is
            // rewrapped below.
            return URLDecoder.decode(value,ENCODING_CHARSET);
        }
        catch( Exception e ) {
            throw new IllegalArgumentException("Could not decode "+opt+"="+value+" from "+ENCODING_CHARSET);
        }
    }
}
