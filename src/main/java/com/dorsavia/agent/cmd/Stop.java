/*
 * Stops a managed process on request: it reads processId and an optional dryRun flag from the
 * request map and finds the agent's current run. If that run is running, it notifies the agent,
 * then asks the run monitor to stop it using the agent's kill delay.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.RunMonitor;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.Map;

public class Stop extends Command<Agent> {
    private static final Log log = Logging.get(Stop.class);

    public Stop(Agent parent) {
        super(parent, "STOP", CSConst.CMD_STOP);
    }

    @Override
    protected Object query0(Object req) throws Exception {
        Map map = (Map) req;
        String processId = (String) map.get("processId");
        Boolean dryRun = (Boolean) map.get("dryRun");
        log.info("Stopping process " + processId);
        RunMonitor runMonitor = parent.getCurrentRun(processId);
        // No current run throws NotRunningException, whereas a run that exists but is not running
        // only logs a warning and returns null.
        if (runMonitor != null) {
            if (!runMonitor.getState().status.isRunning()) {
                log.warn("Process not running: %s", processId);
            } else {
                parent.onProcessStopping(runMonitor);
                // A missing dryRun entry counts as false.
                runMonitor.stopProcess(parent.getKillDelay(), dryRun != null && dryRun);
            }
        } else {
            throw new NotRunningException(processId);
        }
        return null;
    }
}
