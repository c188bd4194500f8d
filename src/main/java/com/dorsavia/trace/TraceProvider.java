/*
 * Describes a named tracing provider backed by a Config, with default ways to copy that Config
 * into another Config or into java Properties.
 */
package com.dorsavia.trace;

import com.dorsavia.fmk2.util.cfg.Config;

import java.util.Properties;

public interface TraceProvider {
    String getName();
    Config getConfig();

    default void injectConfig(Config config) {
        getConfig().dumpInto(config);
    }

    default void injectProperties(Properties props) {
        //noinspection unchecked,SuspiciousMethodCalls
        getConfig().toProperties().forEach((k, v) -> props.setProperty(String.valueOf(k), String.valueOf(v)));
    }

    @Deprecated
    default Properties getProperties() {
        Config c = getConfig();
        // A provider without a Config yields an empty Properties here.
        if (c != null) {
            return c.toProperties();
        }
        return new Properties();
    }
}
