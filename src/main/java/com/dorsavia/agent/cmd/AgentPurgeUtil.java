/*
 * Deletes aged files from per-process directory trees through PurgeUtil, which does the listing,
 * age checks and deletion, all logging through one logger. Retention days come from a
 * caller-supplied function keyed by each subdirectory's name, so each process directory can keep
 * its own retention.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.common.PurgeUtil;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class AgentPurgeUtil {
    private static final Log log = Logging.get(AgentPurgeUtil.class);

    public static void purgeCustomLogs(File env, Function<String, Integer> getDays) {
        for (File ps : PurgeUtil.listDir(env, File::isDirectory)) {
            PurgeUtil.purgeDir(ps, getDays.apply(ps.getName()), log);
            PurgeUtil.deleteIfEmpty(ps, log);
        }
    }

    public static void purgeRunAndLogs(File dir, int purgeDays, Function<String, Integer> getDays) {
        // Run-info files use this fixed purgeDays cutoff, while logs and heap dumps use the
        // per-directory days; e.g. purgeDays 7 puts the cutoff at now minus 604,800,000 ms.
        long defaultThreshold = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(purgeDays);
        for (File ps : PurgeUtil.listDir(dir, File::isDirectory)) {
            int days = getDays.apply(ps.getName());
            // run
            for (File runInfo : PurgeUtil.listDir(ps, File::isFile)) {
                PurgeUtil.purgeIfThreshold(runInfo, defaultThreshold, log);
            }
            // log
            File logs = new File(ps, "log");
            PurgeUtil.purgeDir(logs, days, log);
            // hprof
            File hprof = new File(ps, "hprof");
            for (File pid : PurgeUtil.listDir(hprof, File::isDirectory)) {
                PurgeUtil.purgeDir(pid, days, log);
                PurgeUtil.deleteIfEmpty(pid, log);
            }
            PurgeUtil.deleteIfEmpty(hprof, log);
        }
    }
}
