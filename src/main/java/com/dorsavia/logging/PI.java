package com.dorsavia.logging;

import java.io.File;
import java.util.Properties;

/**
 * Property Identifier: a combination of a propertyName and a default value
 * single, shared instances should be used, and not duplicated
 */
public class PI {
    private final String name; // propertyName
    private final String  def; // default value if propertyName not set in properties

    /**
     * reads the system property at each call, so it may be set at runtime
     * @return the system property as int, or the default value
     */
    public int getInt() {
        // Integer.parseInt(def) runs on every call, even when the property is set, so a null or
        // non-numeric default always throws NumberFormatException. A property that is not an
        // integer falls back to the default.
        return Integer.getInteger(name, Integer.parseInt(def));
    }

    public PI(String name, String def) {
        this.name = name;
        this.def = def;
    }

    public String getString(Properties info) {
        return info.getProperty(name, def);
    }

    public File getFile(Properties info) {
        // Throws NullPointerException from the File constructor when the property is unset and the
        // default is null.
        return new File(getString(info));
    }

    public boolean getBoolean(Properties info) {
        // Only "true" in any case gives true. Null, empty or any other text gives false.
        return "true".equalsIgnoreCase(getString(info));
    }

    /**
     * @return size parsed from the property value
     */
    public long getSize(Properties info) {
        return Util.parseSize(getString(info));
    }

    public int getInt(Properties info) {
        return Integer.parseInt(getString(info));
    }
    /**
     * parse the duration from properties
     * @param info properties
     * @return the duration
     */
    public long getDuration(Properties info) {
        return Util.parseDuration(getString(info));
    }

    /**
     * short-cut
     */
    public boolean getBoolean() {
        return getBoolean(System.getProperties());
    }
    /**
     * short-cut
     */
    public long getDuration() {
        return getDuration(System.getProperties());
    }
    /**
     * short-cut
     */
    public String getString() {
        return getString(System.getProperties());
    }

    /**
     * if property is not set, use env variable, before using default value
     * @param info
     * @param varName name of env variable
     * @return info value, or if propertyName is not set, env value, or default value
     */
    public String getEnv(Properties info, String varName) {
        String envValue = System.getenv(varName);
        // isSet uses Hashtable.get, which ignores the Properties defaults, and treats an empty
        // string as unset. In both cases a non-null env value wins.
        if (!isSet(info)) {
            if (envValue != null) {
                return envValue;
            }
        }
        return getString(info);
    }
    private boolean isSet(Properties info) {
        Object val = info.get(name);
        return val != null && !"".equals(val);
    }
}
