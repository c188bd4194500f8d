/*
 * Builds a new DefaultLogger on each request at the static default level; nothing is cached, so
 * loggerExists always answers false.
 */
package com.dorsavia.logging.impl.basic;

import com.dorsavia.logging.CommonLogUtils;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.LoggerFactory;

public class DefaultLoggerFactory extends LoggerFactory {

    /**
     * Read from the system level when the class loads. The value is copied into each logger at
     * creation, so setDefaultLevel affects only loggers made afterwards.
     */
    static int LEVEL = CommonLogUtils.getSystemLogLevel();

    @Override
    public Log getLog(String category) {
        return new DefaultLogger(this, category, LEVEL);
    }

    @Override
    public boolean loggerExists(String name) {
        return false;
    }

    @Override
    public Log getSuffixed(String loggerName, String suffix) {
        return getLog(loggerName + "." + suffix);
    }

    /**
     * Sets default level for created loggers
     *
     * @param level of logging
     */
    public static void setDefaultLevel(int level) {
        LEVEL = level;
    }

    public static int getDefaultLevel() {
        return LEVEL;
    }
}
