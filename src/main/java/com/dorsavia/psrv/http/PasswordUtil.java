/*
 * Masks secrets in configs shown to users without ADMIN permission, and puts stored values back
 * when a masked config is saved. Both filterPasswords overloads return their input unchanged for
 * ADMIN users. For everyone else, XML text is masked by regular expressions, and Config objects
 * are cloned with secret-looking properties replaced by HIDDEN. restorePasswords is the reverse
 * step on save.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PtyType;
import com.dorsavia.fmk2.util.cfg.Schema;

import flak.login.FlakUser;

import org.jetbrains.annotations.NotNull;

public class PasswordUtil {

    public static final String HIDDEN = "***HIDDEN***";

    public static String filterPasswords(FlakUser user, String configXml) {
        if (configXml == null) return null;

        if (user == null || !user.hasPermission("ADMIN"))
            return hidePasswordsXML(configXml);

        return configXml;
    }

    @NotNull
    public static String hidePasswordsXML(String configXml) {
        // Non-greedy matches stop at the next quote, e.g. password="abc" becomes
        // password="***HIDDEN***". Any attribute value starting with {RSA} is masked the same way,
        // whatever the attribute's name.
        return configXml.replaceAll("password=\".*?\"", "password=\"" + HIDDEN + "\"")//.. hide passwords
                .replaceAll("=\"\\{RSA}.*?\"", "=\"" + HIDDEN + "\"") // hide RSA-encrypted values
                ;
    }

    public static Config filterPasswords(FlakUser user, Config config) {
        if (config == null) return null;

        if (user == null || !user.hasPermission("ADMIN")) {

            // Without a schema, the config is assumed to hold passwords. Once masking applies,
            // every property is checked, not only PASSWORD-typed ones, e.g. apiToken or a value
            // starting with {RSA} is replaced too.
            if (isSchemaContainsPassword(config)) {
                // Masking works on a clone, so the caller's config keeps its real values.
                Config res = config.clone();
                for (String name : res.propertyNames()) {
                    String value = res.getString(name);

                    if (value != null) {

                        String lowerCase = name.toLowerCase();
                        if (value.startsWith("{RSA}")
                                || lowerCase.endsWith("password")
                                || lowerCase.endsWith("token")
                        ) {
                            res.set(name, HIDDEN);
                        }
                    }
                }

                return res;
            } else {
                return config;
            }
        }

        return config;
    }

    private static boolean isSchemaContainsPassword(Config config) {
        Schema schema = config.getSchema();
        if (schema == null) return true; //can only assume
        return schema.getProperties().stream()
                .anyMatch(p -> p.getType() == PtyType.PASSWORD);
    }

    public static void restorePasswords(Config newConfig, Config previous, boolean allowPasswordUpdate) {
        if (previous == null || newConfig == null) {
            return;
        }

        for (String name : newConfig.propertyNames()) {
            String newValue = newConfig.getString(name);

            // When updates are disallowed, every property is overwritten with the previous value,
            // edited or not. When they are allowed, only values still equal to the placeholder are
            // restored, e.g. password=HIDDEN gets the stored value while a newly typed password is
            // kept.
            boolean mustRestore = !allowPasswordUpdate || HIDDEN.equals(newValue);
            if (mustRestore) {
                newConfig.set(name, previous.getString(name));
            }
        }
    }

    public static boolean containsObfuscatedPassword(String xml) {
        // True when the XML still holds the placeholder or a quoted value starting with {RSA}.
        return xml.contains(PasswordUtil.HIDDEN) || xml.contains("\"{RSA}");
    }
}
