package com.dorsavia.util;

import java.io.File;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/**
 * Watches one file with the JRE's WatchService on its directory, for {@link J7FileWatcher}
 * (which creates it by reflection). Changes are reported once the file has been quiet for
 * minimumWatchEvtDelay ms; a file that is gone is reported through onInvalidFile and ends the watch.
 */
public final class JreFileWatcher implements Disposeable, Runnable {

    private final File file;
    private final long minimumWatchEvtDelay;
    private final J7FileWatcher owner;
    private final WatchService ws;
    private volatile boolean disposed;

    public JreFileWatcher(File file, long minimumWatchEvtDelay, J7FileWatcher owner) throws Exception {
        this.file = file.getAbsoluteFile();
        this.minimumWatchEvtDelay = minimumWatchEvtDelay;
        this.owner = owner;
        this.ws = FileSystems.getDefault().newWatchService();
        Thread t = new Thread(this, "JreFileWatcher-" + file.getName());
        t.setDaemon(true);
        t.start();
    }

    private boolean concernsFile(WatchKey key) {
        boolean res = false;
        for (WatchEvent<?> e : key.pollEvents())
            res |= e.kind() == StandardWatchEventKinds.OVERFLOW || file.getName().equals(String.valueOf(e.context()));
        key.reset();
        return res;
    }

    @Override
    public void run() {
        try {
            if (!file.isFile()) {
                owner.onInvalidFile(file);
                return;
            }
            Path dir = file.getParentFile().toPath();
            dir.register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE);
            while (!disposed) {
                if (!concernsFile(ws.take()))
                    continue;
                // Waits until the writes settle, reporting the burst once.
                for (WatchKey k; (k = ws.poll(minimumWatchEvtDelay, java.util.concurrent.TimeUnit.MILLISECONDS)) != null; )
                    concernsFile(k);
                if (disposed)
                    return;
                if (!file.isFile()) {
                    owner.onInvalidFile(file);
                    return;
                }
                owner.onFileChange(file);
            }
        } catch (ClosedWatchServiceException | InterruptedException e) {
            // disposed
        } catch (Exception e) {
            if (!disposed)
                owner.onError(e, file);
        }
    }

    @Override
    public void dispose() throws Exception {
        disposed = true;
        ws.close();
    }
}
