/*
 * Static helpers for java.util.Properties. They decrypt password-like entries with an asymmetric
 * private key, replace whole-value $(name) references from a context map, find unknown or
 * misspelled keys against PropertyInfo definitions, merge tables with override warnings, and dump
 * entries to XML or to one line of key=value text. Decryption runs through the decryptPasswords
 * overloads: a PropertyInfo or system setting picks a key file, then the file or the embedded key
 * bytes become an AsymetricCodec, then the three-argument form rewrites the matching entries in
 * place. The embedded key bytes are read once, during class initialisation, and all calls share
 * them.
 */
package com.dorsavia.util;

import com.dorsavia.SysPI;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.util.crypt.AsymetricCodec;
import com.dorsavia.util.crypt.AsymetricUtils;
import com.dorsavia.xml.XMLWriter;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PropertiesUtils extends PropUtils {

    /**
     * Declared before UTIL_CLASS_KEY so it is already set when loadEmbeddedPrivateKey logs during
     * static initialisation, which runs fields in textual order.
     */
    private static final Log log = Logging.deferred(PropertiesUtils.class);

    /**
     * Group 1 captures the name inside $( ), for example host from $(host); substitute uses that
     * group as the context key.
     */
    private static final Pattern[] DEFAULT_SUBSTITUTION_REGEX = new Pattern[] { Pattern.compile("\\$\\(([\\w-_.]+)\\)") };
    /**
     * Given as the key file name, this value selects the bundled key files under KEY_FILES_PATH
     * instead of opening a path; it is compared ignoring case.
     */
    public static final String DEFAULT_HSOFT_PROPERTY = "default:hsoft";
    public static final String KEY_FILES_PATH = "/com/hsoft/util/server/properties/";

    /**
     * Delegates to the inherited filter with the same arguments.
     */
    public static Iterable<String> filterByPrefix(String prefix, Properties info, boolean isCaseSensitive) {
        return filter(prefix, info, isCaseSensitive);
    }

    /**
     * Wraps ptys in an HPIAdapter so this Map and HasPropertyInfo form can reuse the inherited
     * toString.
     */
    public static String toString(Map info, HasPropertyInfo ptys, String hiddenProps) {
        return toString(info, new HPIAdapter(ptys), hiddenProps);
    }

    /**
     * Passes as hiddenProps the same name expression that decryptPasswords uses to find secrets,
     * which covers names such as db.password, ssl.passphrase or api.token.
     */
    public static String hidePasswords(Map info, HasPropertyInfo ptys) {
        return toString(info, ptys, "[\\w*.-]*(passw\\w*d|passphrase|token)");
    }

    /**
     * Holds the raw bytes of the embedded key, or null when the resource is absent or unreadable.
     * decryptPasswords(Properties, PropertyInfo, Properties) falls back to it only when no key
     * file name is configured.
     */
    private static final byte[] UTIL_CLASS_KEY = loadEmbeddedPrivateKey();

    /**
     * Reads the whole classpath resource into memory. A read failure is logged and gives null
     * instead of stopping class initialisation, and the stream is closed either way.
     */
    private static byte[] loadEmbeddedPrivateKey() {
        InputStream in = PropertiesUtils.class.getResourceAsStream("/com/dorsavia/stuff/Util.class");
        if (in != null) {

            try {
                return Files.readFully(in);
            } catch (Exception e) {
                log.warn("Could not load embedded private key.", e);
            } finally {
                Close.close(in);
            }
        }
        return null;
    }

    /**
     * Reads the key file setting from the same Properties object that is being decrypted.
     */
    public static void decryptPasswords(Properties info, PropertyInfo pi) {
        decryptPasswords(info, pi, info);

    }

    public static void decryptPasswords(Properties info, PropertyInfo keyPI, Properties keySource) {
        // 1. try to find the file name
        String pvKeyFile = Python.or(keyPI == null ? null : keyPI.getString(keySource), SysPI.PRIVATE_KEY_FILE.getString());
        // A key file name takes priority over the embedded bytes. When neither is available, the
        // method returns without changing info.
        if (pvKeyFile != null) {
            log.info("Decoding passwords using key '%s'", pvKeyFile);
            decryptPasswords(info, pvKeyFile);
        } else if (UTIL_CLASS_KEY != null) {
            // Each call wraps the shared byte array in a fresh stream, so the bytes can be read
            // again by later calls.
            decryptPasswords(info, new ByteArrayInputStream(UTIL_CLASS_KEY));
        }

    }

    /**
     * DEFAULT_HSOFT_PROPERTY loads a current key and, if found, an older key, so entries encrypted
     * with either one can be read; any other value is opened as a single key file. A failure to
     * open a key or to build a codec is logged and ends the call with info unchanged.
     */
    public static void decryptPasswords(Properties info, String pvKeyFile) {
        InputStream currentIn;
        InputStream oldIn = null;
        if (DEFAULT_HSOFT_PROPERTY.equalsIgnoreCase(pvKeyFile)) {
            try {
                currentIn = findFile(KEY_FILES_PATH + "Stuff2048$class",
                        KEY_FILES_PATH + "Stuff$class",
                        KEY_FILES_PATH + "Stuff.class");
            } catch (Exception e) {
                log.warn("Unable to load horizon default key file. Giving up.");
                log.warn(e);
                return;
            }
            // The older key is optional: if it is missing, oldIn stays null and only the current
            // codec is used.
            try {
                oldIn = findFile(KEY_FILES_PATH + "Stuff512$class");
            } catch (FileNotFoundException e) {
                log.error("File not found: using old key. 'hsdk-core:hstools-server' upgrade to 6.34.0+ is required to use recent key.");
            }
        } else {
            try {
                currentIn = Files.open(pvKeyFile);
            } catch (Exception e) {
                log.error("Unable to load key file " + pvKeyFile + ": " + e.getMessage() + ". Giving up.");
                return;
            }
        }
        AsymetricCodec oldCodec;
        AsymetricCodec currentCodec;
        // The finally block closes both streams once the codecs are built, and also when building
        // fails.
        try {
            currentCodec = AsymetricUtils.getAsymetricCodec(currentIn);
            if (oldIn != null) {
                oldCodec = AsymetricUtils.getAsymetricCodec(oldIn);
            } else {
                oldCodec = null;
            }
        } catch (Exception e) {
            log.error("Unable to create codec from key file " + pvKeyFile + ": " + e.getMessage() + ". Giving up.");
            return;
        } finally {
            Close.close(currentIn);
            if (oldIn != null) {
                Close.close(oldIn);
            }
        }
        decryptPasswords(info, currentCodec, oldCodec);

    }

    /**
     * Tries the paths in the given order and returns an open stream for the first one Files.open
     * accepts. Only FileNotFoundException moves on to the next path; other exceptions reach the
     * caller, who must also close the returned stream.
     */
    private static InputStream findFile(String... possiblePaths) throws FileNotFoundException {
        InputStream is = null;
        for (String path : possiblePaths) {
            try {
                is = Files.open(path);
                break;
            } catch (FileNotFoundException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Embedded private key not found: " + e.getMessage(), e);
                }
            }
        }
        // is stays null only when every path failed, which includes the case where no path was
        // given.
        if (is == null) {
            throw new FileNotFoundException("File was not found on any of the possible paths:" + Arrays.asList(possiblePaths));
        }
        return is;
    }

    /**
     * A failure to build the codec is logged and leaves info unchanged; no older codec is used on
     * this path.
     */
    public static void decryptPasswords(Properties info, InputStream keyStream) {
        AsymetricCodec codec;
        try {
            codec = AsymetricUtils.getAsymetricCodec(keyStream);
        } catch (Exception e) {
            log.error("Unable to create codec from key stream: " + e.getMessage() + ". Giving up.");
            return;
        }
        decryptPasswords(info, codec, null);
    }

    public static void decryptPasswords(Properties info, AsymetricCodec codec) {
        decryptPasswords(info, codec, null);
    }

    /*
     * if oldCodec is not null and there's less than 100bytes, use oldCodec instead
     */
    public static void decryptPasswords(Properties info, AsymetricCodec codec, AsymetricCodec oldCodec) {
        // Keys must match as a whole, ignoring case, e.g. db.Password or auth.token. Their values
        // take the form {ALG}base64, where ALG must equal codec.getAlgorithm() ignoring case.
        Pattern passwd = Pattern.compile("^[\\w*.-]*(passw\\w*d|passphrase|token)$", Pattern.CASE_INSENSITIVE);
        Pattern encrypted = Pattern.compile("^\\{(\\w+)}(.*)$");
        // Iterates over a snapshot of the keys because decoded values are written back into info
        // during the loop.
        for (Object key : info.keySet().toArray(Empty.OBJECT_ARRAY)) {
            if (!(key instanceof String)) {
                continue;
            }
            String k = (String) key;
            if (!passwd.matcher(k).matches()) {
                continue;
            }
            // Values of matching keys are cast to String; a value without the {ALG} prefix is left
            // as it is.
            String val = (String) info.get(key);
            Matcher m = encrypted.matcher(val);
            if (m.matches()) {
                String algo = m.group(1);
                // An algorithm mismatch is logged and the entry stays encrypted.
                if (!codec.getAlgorithm().equalsIgnoreCase(algo)) {
                    log.error("Unable to decode '" + k + "' property: invalid algo " + algo);
                } else {
                    try {
                        byte[] encryptedMessage = AsymetricUtils.base64Decode(m.group(2));
                        String decoded;
                        // A ciphertext shorter than 100 bytes, such as a 64-byte message, goes to
                        // oldCodec when one is given. A ciphertext of 100 bytes or more, or any
                        // ciphertext when oldCodec is null, uses codec.
                        if (oldCodec != null && encryptedMessage.length < 100) {
                            decoded = oldCodec.decodeString(encryptedMessage);
                        } else {
                            decoded = codec.decodeString(encryptedMessage);
                        }
                        // Replaces the encrypted text with the plain text in place. On any decode
                        // error the old value stays and the error is logged.
                        info.put(k, decoded);
                    } catch (Exception e) {
                        log.error("Unable to decode '" + k + "' property: [" + m.group(2) + "]: " + e.getMessage() + "."
                                + " It is most probably due to an inconsistency between the public key used to encode"
                                + " password and the private one used to decode it: check your keys.", e);
                    }
                }
            }
        }

    }

    /**
     * Substitutions are performed using patterns, according to $(prop-name)
     */
    public static Properties substitute(Properties info, Map<?, ?> context) {
        return substitute(info, context, DEFAULT_SUBSTITUTION_REGEX);
    }

    /**
     * Builds a new Properties object instead of editing info. propertyNames also yields names that
     * exist only in info's defaults, and their values are read through getProperty, so the result
     * turns defaults into plain entries. Both keys and String values are substituted; values that
     * are not Strings are copied unchanged.
     */
    private static Properties substitute(Properties info, Map<?, ?> context, Pattern... regex) {
        Properties res = new Properties();
        Enumeration<?> e = info.propertyNames();
        while (e.hasMoreElements()) {
            Object name = e.nextElement();
            Object value = info.containsKey(name) ? info.get(name) : info.getProperty((String) name);
            Object sname = name;
            if (name instanceof String) {
                sname = substitute((String) name, regex, context);
            }
            if (value instanceof String) {
                value = substitute((String) value, regex, context);
            }
            // If two names substitute to the same string, the later one in enumeration order
            // overwrites the earlier one.
            res.put(sname, value);

        }
        return res;
    }

    /**
     * Only text that matches a pattern as a whole is replaced, and the first matching pattern
     * decides. So $(host) with context {host=db1} becomes db1, while x-$(host) is returned
     * unchanged.
     */
    private static String substitute(String text, Pattern regex[], Map<?, ?> context) {
        for (Pattern pat : regex) {
            Matcher m = pat.matcher(text);
            if (m.matches()) {
                String var = m.group(1);
                if (context.containsKey(var)) {
                    return text.replaceAll(pat.pattern(), Matcher.quoteReplacement(String.valueOf(context.get(var))));
                }
                // A referenced name that is missing from context is an error; the reference is not
                // left as text.
                throw new IllegalArgumentException("Could not substitute variable '" + var + "' in " + text + " not found in context " + context);

            }
        }
        return text;
    }

    /**
     * Both names and aliases count as known, and a null info makes every String name unknown.
     * Names inherited from p's defaults are checked too, and keys that are not Strings are
     * skipped.
     */
    public static Collection<String> findUnknownProperties(Properties p, PropertyInfo[] info) {
        HashMap<String, PropertyInfo> dpi = new HashMap<String, PropertyInfo>();
        if (info != null) {
            for (PropertyInfo pi : info) {
                dpi.put(pi.name, pi);
                for (String alias : pi.getAliases()) {
                    dpi.put(alias, pi);
                }
            }
        }
        ArrayList<String> res = new ArrayList<String>();
        Enumeration<?> e = p.propertyNames();
        while (e.hasMoreElements()) {
            Object n = e.nextElement();
            if (!(n instanceof String)) {
                continue;
            }
            String name = (String) n;
            if (!dpi.containsKey(name)) {
                res.add(name);
            }
        }
        return res;
    }

    public static Collection<String> findPossibleMatches(String ptyName, PropertyInfo[] info) {
        return findPossibleMatches(ptyName, info, 3);
    }

    /**
     * The tolerance depends on the query length. Up to maxDist characters allows 1 edit, up to 6
     * allows 2, and longer names keep maxDist. With the default of 3, port (4 characters) allows 2
     * edits and timeout (7 characters) allows 3.
     */
    private static Collection<String> findPossibleMatches(String ptyName, PropertyInfo[] info, int maxDist) {
        ptyName = ptyName.toLowerCase();
        // shorter names tolerate fewer differences
        if (ptyName.length() <= maxDist) {
            maxDist = 1;
        } else if (ptyName.length() <= 6) {
            maxDist = 2;
        }
        ArrayList<String> res = new ArrayList<String>();
        if (info != null) {
            for (PropertyInfo pi : info) {
                // Aliases are tried only when the main name is out of range. Every close alias is
                // added, so one PropertyInfo may contribute several entries.
                if (Levenshtein.distance(ptyName, pi.name, false) <= maxDist) {
                    res.add(pi.name);
                } else {
                    for (String alias : pi.getAliases()) {
                        if (alias != null && Levenshtein.distance(ptyName, alias, false) <= maxDist) {
                            res.add(alias);
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Entries from 'from' always win. An override is logged with both values, shown as <hidden>
     * when isPassword accepts the key; keys already present in 'to' are cast to String for that
     * check.
     */
    public static void copyTo(Properties to, Properties from, String source) {
        for (Map.Entry<?, ?> e : from.entrySet()) {
            if (to.containsKey(e.getKey())) {
                boolean pwd = isPassword((String) e.getKey());
                log.warn("Overriding property [%s=%s] with value [%s] found in [%s]", e.getKey(), pwd ? "<hidden>" : to.get(e.getKey()),
                        pwd ? "<hidden>" : e.getValue(), source);
            }
            to.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Dumps the properties as an XML sequence of 'property' elements inside a 'properties' tag.
     */
    public static String toXML(Properties info) {
        // Writes only entries with String values, in keySet order, each as a property element with
        // name and value attributes; keys must be Strings. Any exception from the writer is
        // rethrown through ExceptionUtils.asRuntime.
        try {
            StringWriter sw = new StringWriter();
            XMLWriter xml = new XMLWriter(sw);

            xml.startElement("properties");

            for (Object o : info.keySet()) {
                String key = (String) o;
                Object val = info.get(key);
                if (val instanceof String) {
                    xml.startElement("property");
                    xml.addAttribute("name", key);
                    xml.addAttribute("value", val);
                    xml.endElement("property");
                }
            }

            xml.endElement("properties");
            return sw.toString();
        } catch (Exception ex) {
            throw ExceptionUtils.asRuntime(ex);
        }
    }

    /**
     * Dumps the properties as a single-line key-value ATX sequence.
     */
    public static String toATX(Properties info) {
        // Skips entries whose key or value is not a String. Each pair ends with a space, and
        // values that contain a space are wrapped in single quotes: {a=1, b=x y} gives a=1 b='x y'
        // with a trailing space, with pairs in the table's iteration order.
        StringBuilder b = new StringBuilder(128);

        for (Map.Entry<Object, Object> entry : info.entrySet()) {
            if (!(entry.getKey() instanceof String && entry.getValue() instanceof String)) {
                continue;
            }

            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            b.append(key).append('=');
            if (value.contains(" ")) {
                b.append('\'').append(value).append("' ");
            } else {
                b.append(value).append(' ');
            }
        }

        return b.toString();
    }

}
