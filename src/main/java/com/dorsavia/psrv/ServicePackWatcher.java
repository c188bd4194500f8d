/*
 * Scans the service pack directory on a timer for .spk files that have no sibling .done marker,
 * and asks the server hints to recompute when any exist. The constructor schedules the periodic
 * scan on the given timer and creates the directory, and dispose cancels that task through
 * Dispose. setInstalled writes an empty marker file next to a pack and refreshes hints at once, so
 * later scans skip that file.
 */
package com.dorsavia.psrv;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.io.Files;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class ServicePackWatcher implements Disposeable {
    private ProcessServer srv;
    private final Task scanTask;

    public ServicePackWatcher(ProcessServer srv, LLTimer timer) {
        this.srv = srv;
        scanTask = timer.schedulePeriodic(this::scanDir, 1, srv.opt.getSPScanPeriod());
        FileUtil.mkdirs(srv.opt.getServicePackDir());
    }

    private void scanDir() {
        // Hints are recomputed on every scan for as long as any unprocessed pack remains, not only
        // when a new file appears.
        if (getUnprocessedFiles().isEmpty())
            return;
        refreshHints();
    }

    private void refreshHints() {
        srv.getHints().getPsrvHints().computeHints();
    }

    private boolean isProcessed(File file) {
        return doneFile(file).exists();
    }

    private File doneFile(File file) {
        // For a pack at dir/a.spk the marker is dir/a.spk.done, in the same directory as the pack.
        return new File(file.getParentFile(), file.getName() + ".done");
    }

    public Collection<File> getUnprocessedFiles() {
        ArrayList<File> res = new ArrayList<>();
        // listFiles returns null when the directory is missing or unreadable, and that case yields
        // an empty result.
        File[] files = srv.opt.getServicePackDir().listFiles();
        if (files != null) {
            for (File file : files) {
                // The extension test is case-insensitive, so X.SPK counts as well.
                if (file.getName().toLowerCase().endsWith(".spk") && !isProcessed(file)) {
                    res.add(file);
                }
            }
        }
        return res;
    }

    @Override
    public void dispose() {
        Dispose.dispose(scanTask);
    }

    public void setInstalled(File file) {
        try {
            Files.store(doneFile(file), new byte[0]);
            refreshHints();
        } catch (IOException e) {
            // If the marker cannot be written, the IOException is rethrown unchecked and hints are
            // not refreshed.
            ExceptUtils.throwAsUnchecked(e);
        }
    }
}
