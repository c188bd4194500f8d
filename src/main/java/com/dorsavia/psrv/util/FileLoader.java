/*
 * Caches a value built from a file and rebuilds it when the file's modification time differs from
 * the one last seen. When the file does not exist, it falls back to a default value. The
 * modification time can be throttled, so the disk is checked at most once per interval. Subclasses
 * may override loadFile and buildDefault instead of passing functions.
 */
package com.dorsavia.psrv.util;

import com.dorsavia.fmk2.util.ThrowingFunction;
import com.dorsavia.fmk2.util.ThrowingSupplier;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.File;

/** Watch a file and load it only if it changed. */
public class FileLoader<T> {
    private static final Log log = Logging.get(FileLoader.class);

    private final File file;
    private final ThrowingFunction<File, T> builder;
    private final ThrowingSupplier<T> defaultBuilder;
    /**
     * -1 differs from any lastModified result, including 0 for a missing file, so the first get()
     * always loads or builds.
     */
    private long timestamp = -1;
    private long lastCheckTimestamp;
    private long throttleLastModified;
    private T memo;
    private boolean hasError;

    public FileLoader(File file, ThrowingFunction<File, T> builder, ThrowingSupplier<T> defaultBuilder) {
        this.file = file;
        this.builder = builder;
        this.defaultBuilder = defaultBuilder;
    }

    public File getFile() {
        return file;
    }

    public T get() {
        long time = getLastModified();
        if (timestamp != time) {
            if (file.exists()) {
                try {
                    memo = loadFile(file);
                } catch (Exception e) {
                    log.error(e, "Error in %s", file);
                    hasError = true;
                }
            } else {
                memo = buildDefault();
            }
        }
        timestamp = time;
        return memo;
    }

    private long getLastModified() {
        long now = System.currentTimeMillis();
        // With a 5000 ms throttle, a check at t=1000 reads the disk, and a call at t=3000 returns
        // the cached timestamp, so no reload can happen. The default of 0 checks the disk on every
        // call.
        if (now - lastCheckTimestamp < throttleLastModified) return timestamp;
        lastCheckTimestamp = now;
        return file.lastModified();
    }

    protected T buildDefault() {
        assert defaultBuilder != null : "whenNull builder not specified in constructor";
        return defaultBuilder.get();
    }

    protected T loadFile(File file) {
        assert builder != null : "";
        return builder.apply(file);
    }

    /** Forgets the last seen modification time and error state, so the next get() reloads the file. */
    public void reset() {
        timestamp = -1;
        hasError = false;
    }

    public boolean hasError() {
        return hasError;
    }

    public void setThrottleLastModified(long throttleLastModified) {
        this.throttleLastModified = throttleLastModified;
    }
}
