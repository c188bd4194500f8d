/*
 * Serves logging settings from a Properties object: a level per logger name, a LogFileManager
 * built from the file options, and reload callbacks. open loads a file on top of the system
 * properties. watch creates one FileWatcher for that file. On change, the watcher reloads the
 * file, replaces the held properties and default level, then runs every registered callback.
 */
package com.dorsavia.logging.impl.common;

import com.dorsavia.Debug;
import com.dorsavia.io.FileWatcher;
import com.dorsavia.logging.LoggingPI;
import com.dorsavia.logging.impl.async.LogFileManager;
import com.dorsavia.logging.impl.basic.DefaultLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Vector;

public class PropertyLoggingConfiguration implements LoggingConfiguration {

    private Properties info;
    private int defaultLevel;
    private FileWatcher watcher;
    private final Vector<Runnable> watchers = new Vector<>();
    private String configFilePath;

    public PropertyLoggingConfiguration(Properties info) {
        this.info = info;
        // The fallback level for any name without its own "logger." entry.
        defaultLevel = DefaultLogger.toLevel(LoggingPI.LOGGING_LEVEL.getString(info));
    }

    @Override
    public int getLoggerLevel(String name) {
        if (name == null) {
            return defaultLevel;
        }
        // Walks up the name: for "com.foo.Bar" it checks "logger.com.foo.Bar", then
        // "logger.com.foo", then "logger.com". After the last undotted part misses, it returns the
        // default.
        for (;;) {
            String level = info.getProperty("logger.".concat(name));
            if (level != null) {
                return DefaultLogger.toLevel(level);
            }
            int dot = name.lastIndexOf('.');
            if (dot != -1) {
                name = name.substring(0, dot);
            }
            if (dot == -1) {
                return defaultLevel;
            }
        }
    }

    @Override
    public LogFileManager newLogFileManager() {
        // A new manager is built from the current properties on each call; managers built before a
        // reload keep their old settings.
        return new LogFileManager(
            LoggingPI.LOGGING_BASE_DIR.getFile(info),
            LoggingPI.LOGGING_FILENAME.getString(info),
            LoggingPI.LOGGING_SUFFIX.getString(info),
            LoggingPI.LOGGING_APPEND_DATE.getBoolean(info),
            LoggingPI.LOGGING_ROLL_SIZE.getSize(info),
            LoggingPI.LOGGING_MAX_FILES.getInt(info),
            LoggingPI.LOGGING_ROLLING_ARCHIVE.getBoolean(info),
            LoggingPI.LOGGING_COMPRESS_WHEN_ROLLING.getBoolean(info)
        );
    }

    public static PropertyLoggingConfiguration open(String path) {
        // System properties are the defaults, so keys missing from the file resolve to system
        // properties.
        Properties info = new Properties(System.getProperties());
        // A missing file, or a read error that is only printed, leaves just the system defaults in
        // effect.
        if (new File(path).exists()) {
            try (InputStream in = Files.newInputStream(Paths.get(path))) {
                Debug.debug("Loading logging configuration from: " + path);
                info.load(in);
            } catch (IOException e) {
                System.err.println(
                    "Error while reading logging configuration file");
                e.printStackTrace();
            }
        }
        PropertyLoggingConfiguration res = new PropertyLoggingConfiguration(
            info);
        // The path is set only through open, so instances built directly ignore watch.
        res.configFilePath = path;
        return res;
    }

    public Properties getProperties() {
        return info;
    }

    @Override
    public void watch(Runnable runnable) {
        if (configFilePath == null) {
            return;
        }
        // Callbacks accumulate across calls, but only the first call creates the watcher.
        watchers.add(runnable);
        if (watcher == null) {
            File file = new File(configFilePath);
            long period = LoggingPI.LOGGING_CONFIG_FILE_WATCH_PERIOD.getDuration(info);
            if (!file.exists()) {
                Debug.debug("File " + file
                    + " does not exist. Will check every " + period
                    + "ms it if it appears.");
            }
            watcher = new FileWatcher(file, period) {
                @Override
                protected void onChange(File file) {

                    PropertyLoggingConfiguration newConfiguration = PropertyLoggingConfiguration.open(
                        PropertyLoggingConfiguration.this.configFilePath);
                    // The held properties and default level are swapped in place, so later lookups
                    // see the reloaded values.
                    PropertyLoggingConfiguration.this.info = newConfiguration.info;
                    PropertyLoggingConfiguration.this.defaultLevel = newConfiguration.defaultLevel;
                    // Iterating a snapshot lets a callback add or remove callbacks safely. An
                    // exception in one callback is printed, and the remaining callbacks still run.
                    for (Runnable watcher : PropertyLoggingConfiguration.this.watchers.toArray(new Runnable[0])) {
                        try {
                            watcher.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
        }
    }
}
