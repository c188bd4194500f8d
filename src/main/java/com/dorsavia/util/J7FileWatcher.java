/*
 * Watches one file by reflectively building a separate watcher object and reacting to the
 * callbacks it receives. The constructor records the settings and starts monitoring at once.
 * startMonitoring disposes any current watcher before building a new one, and does nothing once
 * dispose has run. On an error or an inaccessible file it logs, then, if the reload delay is
 * positive, schedules startMonitoring again on a shared timer; changes go straight to the supplied
 * OnFileChange. startMonitoring and dispose are synchronized on this instance, so a delayed
 * relaunch cannot rebuild a watcher after dispose.
 */
package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.util.appctx.AppContext;

import java.io.File;

/**
 * This class watches for changes on a file.
 * The actual watching is delegated to a com.dorsavia.util.JreFileWatcher instance,
 * created through reflection.
 */
public final class J7FileWatcher implements Disposeable {

    private static final Log log = Logging.get(J7FileWatcher.class);

    private final File file;
    private final AppContext ctx;
    private final long minimumWatchEvtDelay;
    private final long delayReloadMissingFile;

    /**
     * Typed as Object because its class is only reached by name through reflection; it is replaced
     * on each start.
     */
    private Object jreFileWatcher;

    private volatile boolean disposed = false;

    private final OnFileChange onFileChange;


    public J7FileWatcher(AppContext ctx, File file, OnFileChange onFileChange, long minimumWatchEvtDelay, long delayReloadMissingFile)
            throws IllegalStateException {
        this.ctx = ctx;
        this.file = file;
        this.onFileChange = onFileChange;
        this.minimumWatchEvtDelay = minimumWatchEvtDelay;
        this.delayReloadMissingFile = delayReloadMissingFile;

        startMonitoring();
    }

    private synchronized void startMonitoring() {
        // Every relaunch causes the old watcher to be disposed.
        Dispose.dispose(jreFileWatcher);

        if (!disposed) {
            try {
                // Any exception from construction, including a missing class, becomes an
                // IllegalStateException, which also escapes the constructor on the first start.
                jreFileWatcher = ReflectUtils.construct("com.dorsavia.util.JreFileWatcher", file, minimumWatchEvtDelay, this);
            } catch (Exception e) {
                throw new IllegalStateException("Could not initialize JreFileWatcher. " +
                        "This feature needs dorsavia-compat-j8 module and cannot be run with java6.", e);
            }
        }
    }

    public void onError(Throwable e, File file) {
        log.error(e, "Error when watching file " + file);
        relaunch();
    }

    private void relaunch() {
        // A delay of zero or less means monitoring stays stopped after an error or an inaccessible
        // file.
        if (delayReloadMissingFile > 0) {
            SharedTimer.get(ctx, "J7FileWatcher", 1000).scheduleIn(new Runnable() {
                @Override
                public void run() {
                    startMonitoring();
                }
            }, delayReloadMissingFile);
        }
    }

    public void onInvalidFile(File file) {
        log.error("This file is not accessible anymore, stop monitoring it: " + file);
        relaunch();
    }

    public void onFileChange(File file) {
        onFileChange.onFileChange(file);
    }

    @Override
    public synchronized void dispose() throws Exception {
        disposed = true;
        Dispose.dispose(jreFileWatcher);
    }
}
