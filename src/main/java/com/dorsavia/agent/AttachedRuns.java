/*
 * Tracks runs reattached after an agent restart. These processes are not children of the agent, so
 * their end is found by polling. A timer task runs every probe period, lists the live JVMs, marks
 * any tracked run whose pid is gone as killed, and then drops dead runs. attach wraps a
 * LocalRunInfo in an AttachedRun, registers it and returns it as the RunMonitor the agent uses.
 * The list is synchronized because the timer task and attach callers both touch it.
 */
package com.dorsavia.agent;

import com.dorsavia.agent.utils.process.KillUtil;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.Disposeable;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AttachedRuns implements Runnable, Disposeable {
    private static final Log log = Logging.get(AttachedRuns.class);
    private final Task task;
    private final Agent agent;
    private final AttachTool attachTool;
    private final List<AttachedRun> runs = Collections.synchronizedList(new ArrayList<>());

    public AttachedRuns(Agent agent, LLTimer timer, AttachTool attachTool) {
        this.agent = agent;
        this.attachTool = attachTool;
        this.task = timer.schedulePeriodic(this, attachTool.getProbePeriod());
    }

    @Override
    public void run() {
        List<VirtualMachineDescriptor> descriptors = VirtualMachine.list();
        runs.forEach(run -> {
            String pid = run.getPid() + "";
            // Runs already dead are skipped, so onStop is not reported twice for one run.
            if (!run.isDead() && descriptors.stream().noneMatch(d -> Objects.equals(pid, d.id()))) {
                run.killed();
            }
        });
        runs.removeIf(AttachedRun::isDead);
    }

    public RunMonitor attach(LocalRunInfo run) {
        AttachedRun attachedRun = new AttachedRun(agent, run);
        runs.add(attachedRun);
        return attachedRun;
    }

    public void dispose() throws Exception {
        // Only the polling stops. Tracked processes are left running.
        this.task.cancel();
    }

    private class AttachedRun extends AbstractRunMonitor implements RunMonitor {

        private boolean disposed;
        private boolean killed;
        private boolean stopped;

        public AttachedRun(Agent agent, LocalRunInfo state) {
            super(agent, state);
        }

        /**
         * A disposed run is still marked killed so it gets pruned, but its stop is not reported.
         */
        void killed() {
            this.killed = true;
            if (!disposed) {
                onStop(stopped);
            }
        }

        boolean isDead() {
            return killed || disposed;
        }

        /**
         * Disposing marks the run dead at once. The process is killed only when killProcess is
         * true.
         */
        public void dispose(boolean killProcess) {
            disposed = true;
            if (killProcess) {
                stopProcess(agent.getKillDelay(), false);
            }
        }

        /**
         * A dry run only marks the run stopped. The process is expected to exit on its own, and
         * the next poll then reports onStop(true).
         */
        public void stopProcess(long killDelay, boolean dryRun) {
            if (dryRun) {
                log.info("Process %s should exit soon", this.state.processId);
                stopped = true;
            } else {
                log.info("Stopping process %s", this.state.pid);
                stopped = true;
                // Liveness during the kill is checked with canAttach. On success the stop is
                // reported now, and setting killed keeps the poll from reporting it again.
                if (KillUtil.killProcess(this.state.pid, killDelay, attachTool::canAttach) && !disposed) {
                    killed = true;
                    log.info("Successfully killed process %s (pid %s)", this.state.processId, this.state.pid);
                    onStop(true);
                }
            }
        }

        /**
         * The stop is recorded with -1 and persisted. A persist failure is only logged, so the
         * agent is still notified of the termination.
         */
        private void onStop(boolean stopped) {
            this.state.onStop(agent.now(), stopped, -1);
            try {
                this.persist();
            } catch (IOException e) {
                log.error(e, e);
            }
            this.agent.onProcessTermination(this);
        }

    }
}
