/*
 * Produces a thread dump of either the agent's own JVM or a monitored process. When the request's
 * isAgent flag is true, the dump is built from the local ThreadMXBean and returned as text.
 * Otherwise the process's current run and its remote process monitor are looked up, and the
 * monitor writes the dump through the run info's writeThreadDump. The run info is then refreshed
 * and persisted, and null is returned.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.LocalRunInfo;
import com.dorsavia.agent.RunMonitor;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.agent.monitor.RemoteProcessMonitor;
import com.dorsavia.fmk2.util.DumpThreadUtil;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.lang.management.ManagementFactory;
import java.text.MessageFormat;
import java.util.Map;

public class ThreadDump extends Command<Agent> {
    private static final Log log = Logging.get(ThreadDump.class);

    public ThreadDump(Agent parent) {
        super(parent, "THREAD_DUMP", CSConst.CMD_THREAD_DUMP);
    }

    @Override
    protected Object query0(Object req) throws Exception {
        Map map = (Map) req;
        String processId = (String) map.get("processId");
        Boolean isAgent = (Boolean) map.get("isAgent");

        // A missing isAgent entry is treated as false, so processId is used only on the process
        // path.
        if (isAgent != null && isAgent) {
            DumpThreadUtil dump = new DumpThreadUtil(ManagementFactory.getThreadMXBean());
            StringBuilder sb = new StringBuilder();
            dump.logStacks(sb);
            log.info("Dumping threads in agent: %s", sb);
            return sb.toString();
        }
        RunMonitor runMonitor = parent.getCurrentRun(processId);
        if (runMonitor == null) {
            throw new IllegalStateException(MessageFormat.format("No current run for processId={0}", processId));
        }
        LocalRunInfo runInfo = runMonitor.getState();
        RemoteProcessMonitor processMonitor = parent.getProcessMonitor(processId);
        // Both the current run and the process monitor must exist; if either is missing, an
        // IllegalStateException naming the process id is thrown.
        if (processMonitor == null) {
            throw new IllegalStateException(MessageFormat.format("No process monitor found for processId={0} runId={1}", processId, runMonitor.getRunId()));
        } else {
            processMonitor.dumpThreads(runInfo::writeThreadDump);
            runInfo.refresh();
            parent.persist(runInfo);
            return null;
        }
    }

}
