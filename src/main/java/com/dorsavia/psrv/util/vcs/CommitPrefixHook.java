/*
 * Prefixes commit messages with "[prefix] " while a prefix is set. A timer task can clear the
 * prefix automatically after a given duration.
 */
package com.dorsavia.psrv.util.vcs;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.Dispose;

import org.eclipse.jgit.api.CommitCommand;

public class CommitPrefixHook implements GitCommitHook {
    private static final Log log = Logging.get(CommitPrefixHook.class);

    private final LLTimer timer;

    /**
     * Volatile so that commitHook can read it without taking the lock that setPrefix and expire
     * hold.
     */
    private volatile String prefix;
    private Task task;
    /**
     * Bumped on each setPrefix, and a timer task clears the prefix only if no later call came.
     * Example: set A for one minute (gen 1), then B with no limit (gen 2); a late task for gen 1
     * then does nothing.
     */
    private long generation;

    public CommitPrefixHook(LLTimer timer) {
        this.timer = timer;
    }

    @Override
    public void commitHook(CommitCommand cmd) {
        if (prefix != null) {
            cmd.setMessage("[" + prefix + "] " + cmd.getMessage());
        }
    }

    public synchronized void setPrefix(String prefix, long duration) {
        // An empty prefix counts as none. A duration of zero or less keeps the prefix until the
        // next change.
        if (prefix != null && prefix.isEmpty()) {
            prefix = null;
        }
        this.prefix = prefix;
        generation++;
        Dispose.dispose(task);
        if (prefix == null) {
            log.info("Resetting commit prefix");
        } else {
            log.info("Setting commit prefix: " + prefix);
            if (duration > 0) {
                long gen = generation;
                task = timer.scheduleIn(() -> expire(gen), duration);
            }
        }
    }

    public String getPrefix() {
        return prefix;
    }

    private synchronized void expire(long gen) {
        if (gen == generation) {
            setPrefix(null, 0L);
        }
    }
}
