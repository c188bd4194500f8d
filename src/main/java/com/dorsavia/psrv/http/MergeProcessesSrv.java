/*
 * Merges several container-clone processes under a new super process, all in one git transaction.
 * Every check runs before anything is written. There must be at least one source ID and a new ID
 * that is unused and not empty. Each source must be a CONTAINER_CLONE, must not already point at
 * an existing super process, and must not have backup enabled. The super process config is cloned
 * from the first source, then each source is updated to point at the new ID, and every touched
 * directory is added to the transaction.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.api.MergeProcesses;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.fs.FSProcess;
import com.dorsavia.psrv.repo.impl.AbstractEnvironment;
import com.dorsavia.psrv.repo.impl.S;

import java.util.List;
import java.util.stream.Collectors;

public class MergeProcessesSrv {

    public static void mergeProcesses(AbstractEnvironment env, MergeProcesses req) {
        if (req.processIds.isEmpty()) {
            throw new IllegalArgumentException("No process IDs specified");
        }
        if (env.hasProcessId(req.newId)) {
            throw new IllegalArgumentException("New ID already exists: " + req.newId);
        }
        if (req.newId == null || req.newId.isEmpty()) {
            throw new IllegalArgumentException("New ID not specified");
        }

        // All processes are resolved and cast before validation, so an unknown or non file-system
        // process fails before the transaction opens.
        List<FSProcess> processes = req.processIds.stream()
                .map(id -> (FSProcess) env.getProcess(id))
                .collect(Collectors.toList());

        processes.forEach(p -> {
            if (p.getType() != ProcessType.CONTAINER_CLONE) {
                throw new IllegalArgumentException("Process " + p.getId() + " cannot be aggregated");
            }
            // A super ID that no longer resolves to a process counts as free, so such a process
            // can be merged again.
            if (p.getSuperId() != null && env.hasProcessId(p.getSuperId())) {
                throw new IllegalArgumentException("Process " + p.getId() + " is already aggregated");
            }
            if (p.enableBackup()) {
                throw new IllegalArgumentException("Process " + p.getId() + " has backup enabled. Please delete backup first.");
            }
        });

        env.gt().commitTrx(trx -> {
            // The first ID in request order supplies the template config, so reordering the IDs
            // changes what the super process inherits.
            com.dorsavia.psrv.repo.Process first = processes.get(0);

            Config cfg = first.asConfig().clone();
            cfg.remove(S.Process.SUPER_ID);
            cfg.remove(S.Process.NAME);
            cfg.remove(S.Process.KEY);
            cfg.remove(S.Process.GROUP_ID);
            cfg.remove(S.Process.PACKAGE_ID);
            cfg.remove(S.Process.PORT);
            cfg.remove(S.Process.DUPLICATED);
            cfg.remove(S.Process.CLONEABLE);
            // MERGED_IDS holds the source IDs joined with commas in request order, e.g. [a, b] is
            // stored as "a,b"; the name defaults to the new ID.
            Configs.fill(cfg,
                    S.Process.ID, req.newId,
                    S.Process.TYPE, ProcessType.SUPER_PROCESS,
                    S.Process.NAME, req.newId,
                    S.Process.MERGED_IDS, String.join(",", req.processIds)
            );

            com.dorsavia.psrv.repo.Process sup = env.createProcess(cfg);
            trx.addDir(sup.getDir());

            // Apart from SUPER_ID, each source keeps its own config. Listeners are notified once
            // per process, and the process directory joins the same commit.
            processes.forEach(p -> {
                // make sub-processes aggregated
                Config c = p.asConfig().clone();
                p.update(Configs.fill(c,
                        S.Process.SUPER_ID,
                        req.newId));

                env.fireUpdate(com.dorsavia.psrv.repo.Process.class, p);
                trx.addDir(p.getDir());
            });

        }, "Merge processes %s into %s", req.processIds, req.newId);
    }

}
