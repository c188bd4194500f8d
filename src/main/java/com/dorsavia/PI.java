/*
 * Describes one named configuration property and its textual default, and reads it as a string,
 * file, boolean, int, size or duration. Each typed reader that takes a Properties goes through
 * getString, which returns the named entry or the default when the entry is absent. The
 * no-argument variants read the JVM system properties instead.
 */
package com.dorsavia;

import com.dorsavia.util.ParseDuration;
import com.dorsavia.util.ParseUtils;

import java.io.File;
import java.util.Properties;

public class PI {
    
    private final String name; 
    private final String def;
    
    public PI(String name, String def) {
        this.name = name;
        this.def = def;
    }

    
    public int getInt() {
        // Reads the system property as an integer through Integer.getInteger. The default is
        // parsed before that call every time, so a null or non-numeric default throws
        // NumberFormatException even when the property itself is set.
        return Integer.getInteger(name, Integer.parseInt(def));
    }

    public String getString(Properties info) {
        return info.getProperty(name, def);
    }

    public File getFile(Properties info) {
        return new File(getString(info));
    }

    public boolean getBoolean(Properties info) {
        // Only "true" in any letter case gives true; "yes", "1", or a missing property with a null
        // default all give false.
        return "true".equalsIgnoreCase(getString(info));
    }

    public long getSize(Properties info) {
        return ParseUtils.parseSize(getString(info));
    }

    public int getInt(Properties info) {
        return Integer.parseInt(getString(info));
    }
    
    public long getDuration(Properties info) {
        return ParseDuration.parseDuration(getString(info));
    }
    
    public long getDurationNanos(Properties info) {
        return ParseDuration.parseDurationNanos(getString(info));
    }
    public boolean getBoolean() {
        return getBoolean(System.getProperties());
    }
    
    public long getDuration() {
        return getDuration(System.getProperties());
    }

    public String getString() {
        return getString(System.getProperties());
    }
    
    public String getEnv(Properties info, String varName) {
        String envValue = System.getenv(varName);
        // The environment variable is used only when the property is absent or empty. An
        // explicitly set property overrides it, and with neither, the default is returned.
        if (!isSet(info) && envValue != null) 
            return envValue;
        return getString(info);
    }
    
    public String getName() {
        return name;
    }
    
    public boolean isSet(Properties info) {
        Object val = info.get(name);
        // An empty string counts as unset. Hashtable.get is used rather than getProperty, so
        // defaults chained inside info are not seen here.
        return val != null && ! "".equals(val);
    }

}
