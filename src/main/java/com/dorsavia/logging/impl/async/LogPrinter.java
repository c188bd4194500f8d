package com.dorsavia.logging.impl.async;

import com.dorsavia.logging.LogEvent;

/**
 * Writes log events; rolling files are configured through setRollFiles.
 */
public interface LogPrinter {

    /**
     * Set rolling parameter.
     *
     * @param rollSize Roll size expressed as a number of bytes.
     */
    void setRollFiles(long rollSize, LogFileManager fileManager);

    void doLog(final LogEvent event);
}
