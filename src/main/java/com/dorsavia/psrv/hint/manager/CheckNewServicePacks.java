/*
 * Adds one server-scope suggestion for each service pack file the watcher reports as unprocessed.
 * It only adds hints and never removes them.
 */
package com.dorsavia.psrv.hint.manager;

import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.hint.hints.ServicePackNotInstalledHint;
import com.dorsavia.psrv.hint.tool.HintListManager;
import com.dorsavia.psrv.hint.tool.HintManager;

import java.io.File;
import java.util.Collection;

public class CheckNewServicePacks implements HintManager {

    private ProcessServer srv;

    public CheckNewServicePacks(ProcessServer srv) {

        this.srv = srv;
    }

    @Override
    public void compute(HintListManager list) {
        Collection<File> files = srv.getServicePackWatcher().getUnprocessedFiles();

        for (File sp : files) {
            list.addHint(new ServicePackNotInstalledHint(sp));
        }
    }
}
